package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/**
 * The phantom veil fox, of the stage its type gives it. It casts three homing foxfires at its
 * target, curving left, straight and right, and turns on whatever a foxfire hits; a hit that hurts
 * it leaves a phantom clone where it stood.
 */
public class PhantomVeilFoxEntity extends PathfinderMob implements Enemy {
    private static final int FOXFIRE_COOLDOWN = 60;
    private static final double FOXFIRE_RANGE = 24.0D;
    private static final int CLONE_COOLDOWN = 200;

    private final String realm;
    private int foxfireCooldown = FOXFIRE_COOLDOWN;
    private int cloneCooldown;

    public PhantomVeilFoxEntity(EntityType<? extends PhantomVeilFoxEntity> type, Level level, String realm) {
        super(type, level);
        this.realm = realm;
    }

    public static AttributeSupplier.Builder createAttributes(double health) {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, health)
                .m_22268_(Attributes.f_22281_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.35D);
    }

    /** Its cultivation stage. */
    public String cultivationRealm() {
        return realm;
    }

    /** A technique's damage for its realm: the full base at Nascent Soul, a quarter less each realm below. */
    public float techniqueDamage(float base) {
        return base * Math.max(0.25F, 1.0F - 0.25F * (4 - CultivationLevels.getRealmIndex(realm)));
    }

    /** A foxfire of the cast hit the target: the fox turns on it. */
    public void recordFoxfireHit(LivingEntity target, UUID castId) {
        if (target.m_6084_() && target != this) {
            m_6710_(target);
        }
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (cloneCooldown > 0) {
            cloneCooldown--;
        }
        LivingEntity target = m_5448_();
        if (m_9236_().f_46443_ || target == null || !target.m_6084_() || --foxfireCooldown > 0) {
            return;
        }
        foxfireCooldown = FOXFIRE_COOLDOWN;
        if (m_20280_(target) > FOXFIRE_RANGE * FOXFIRE_RANGE) {
            return;
        }
        UUID cast = UUID.randomUUID();
        for (int curve = -1; curve <= 1; curve++) {
            PhantomFoxfireProjectileEntity foxfire = new PhantomFoxfireProjectileEntity(m_9236_(), this);
            foxfire.configure(target, cast, curve);
            foxfire.m_20256_(target.m_20191_().m_82399_().m_82546_(foxfire.m_20182_()).m_82541_().m_82490_(0.85D));
            m_9236_().m_7967_(foxfire);
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && m_6084_() && !m_9236_().f_46443_ && cloneCooldown <= 0) {
            cloneCooldown = CLONE_COOLDOWN;
            PhantomVeilFoxCloneEntity clone = ModEntities.PHANTOM_VEIL_FOX_CLONE.get().m_20615_(m_9236_());
            if (clone != null) {
                clone.m_146884_(m_20182_());
                m_9236_().m_7967_(clone);
            }
        }
        return hurt;
    }
}
