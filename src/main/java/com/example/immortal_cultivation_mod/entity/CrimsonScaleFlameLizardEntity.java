/*
 * A hostile mob that, on the server only, shoots a crimson fireball at a live target every 50
 * ticks if the target is within 24 blocks. The cooldown counts down in the AI step and resets on
 * every attempt, whether the target was in range or not.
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

/** The crimson-scale flame lizard, a Golden Core beast that spits bursting fireballs at its target. */
public class CrimsonScaleFlameLizardEntity extends PathfinderMob implements Enemy {
    private static final int FIREBALL_COOLDOWN = 50;
    private static final double FIREBALL_RANGE = 24.0D;
    /**
     * Starts full, so a newly made lizard waits 50 ticks before its first shot.
     */
    private int fireballCooldown = FIREBALL_COOLDOWN;

    public CrimsonScaleFlameLizardEntity(EntityType<? extends CrimsonScaleFlameLizardEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 1200.0D)
                .m_22268_(Attributes.f_22281_, 30.0D)
                .m_22268_(Attributes.f_22277_, 32.0D);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        LivingEntity target = m_5448_();
        // The pre-decrement runs only after the earlier checks pass, so the countdown pauses on
        // the client and while no live target is set.
        if (m_9236_().f_46443_ || target == null || !target.m_6084_() || --fireballCooldown > 0) {
            return;
        }
        fireballCooldown = FIREBALL_COOLDOWN;
        // Compares squared distances to skip a square root: 24 blocks becomes 576.
        if (m_20280_(target) <= FIREBALL_RANGE * FIREBALL_RANGE) {
            CrimsonFlameFireballEntity fireball = new CrimsonFlameFireballEntity(m_9236_(), this);
            // Aims from the fireball's own position toward the target's box, with the direction
            // set to a length of 0.9.
            fireball.m_20256_(target.m_20191_().m_82399_().m_82546_(fireball.m_20182_()).m_82541_().m_82490_(0.9D));
            m_9236_().m_7967_(fireball);
        }
    }
}
