/*
 * Makes a hostile beast that, on the server, throws a KongmingCrystalProjectileEntity at a live
 * target within 20 blocks at most once every 40 ticks; the cooldown counter is its only state
 * between ticks.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/** The Kongming beetle, a Foundation beast that throws dazing crystals at its target. */
public class KongmingBeetleEntity extends PathfinderMob implements Enemy {
    private static final int CRYSTAL_COOLDOWN = 40;
    private static final double CRYSTAL_RANGE = 20.0D;
    private int crystalCooldown = CRYSTAL_COOLDOWN;

    public KongmingBeetleEntity(EntityType<? extends KongmingBeetleEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 400.0D)
                .m_22268_(Attributes.f_22284_, 10.0D)
                .m_22268_(Attributes.f_22281_, 12.0D);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        LivingEntity target = m_5448_();
        // Client ticks and ticks without a live target leave the counter alone; counting down from
        // 40, the throw comes on the 40th counted tick.
        if (m_9236_().f_46443_ || target == null || !target.m_6084_() || --crystalCooldown > 0) {
            return;
        }
        // The reset comes before the range test, so a target out of range still costs a full
        // 40-tick wait.
        crystalCooldown = CRYSTAL_COOLDOWN;
        if (m_20280_(target) <= CRYSTAL_RANGE * CRYSTAL_RANGE) {
            KongmingCrystalProjectileEntity crystal = new KongmingCrystalProjectileEntity(m_9236_(), this);
            // Aims straight at the target's box centre at 1.2 blocks a tick, with no allowance for
            // drop.
            crystal.m_20256_(target.m_20191_().m_82399_().m_82546_(crystal.m_20182_()).m_82541_().m_82490_(1.2D));
            m_9236_().m_7967_(crystal);
        }
    }
}
