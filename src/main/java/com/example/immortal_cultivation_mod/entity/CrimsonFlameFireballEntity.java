/*
 * Drives a fireball that flies without gravity and explodes where it hits, damaging eligible
 * living entities within 2.6 blocks with a distance falloff. m_6532_ gathers candidates from a
 * cube around the impact point, trims them by true distance to each target's mid-height, checks
 * the forcefield path per target, then applies damage, ignite and knockback before removing
 * itself. A CrimsonScaleFlameLizardEntity owner also breaks a sphere of blocks at the impact.
 * Where f_46443_ is false, the fireball is removed once it has lived more than 120 updates.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class CrimsonFlameFireballEntity extends ThrowableItemProjectile {
    private static final double EXPLOSION_RADIUS = 2.6;
    private static final float CENTER_DAMAGE = 150.0F;
    private static final int MAX_LIFETIME = 120;

    public CrimsonFlameFireballEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        m_20242_(true);
    }

    public CrimsonFlameFireballEntity(Level level, LivingEntity owner) {
        super(ModEntities.CRIMSON_FLAME_FIREBALL.get(), owner, level);
        m_20242_(true);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42613_;
    }

    @Override
    public void m_8119_() {
        // Set again before every superclass update, so the no-gravity flag holds on each update
        // however it was changed since construction.
        m_20242_(true);
        super.m_8119_();
        // Lifetime cap: removal happens on update 121 and returns before any particle code.
        if (!m_9236_().f_46443_ && this.f_19797_ > MAX_LIFETIME) {
            m_146870_();
            return;
        }
        if (m_9236_().f_46443_) {
            Vec3 movement = m_20184_();
            m_9236_().m_7106_(ParticleTypes.f_123744_, m_20185_(), m_20186_(), m_20189_(),
                    -movement.f_82479_ * 0.05D, -movement.f_82480_ * 0.05D, -movement.f_82481_ * 0.05D);
            m_9236_().m_7106_(ParticleTypes.f_123762_,
                    m_20185_() - movement.f_82479_ * 0.15D,
                    m_20186_() - movement.f_82480_ * 0.15D,
                    m_20189_() - movement.f_82481_ * 0.15D,
                    0.0D, 0.0D, 0.0D);
            // The third particle is spawned only when f_19797_ is a multiple of 3.
            if (this.f_19797_ % 3 == 0) {
                m_9236_().m_7106_(ParticleTypes.f_123756_, m_20185_(), m_20186_(), m_20189_(), 0.0D, 0.0D, 0.0D);
            }
        }
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Part entities are resolved to their parent; only the owner and lizards are excluded
        // here.
        Entity target = ModelBonePartEntity.resolveParent(entity);
        return target != m_19749_()
                && !(target instanceof CrimsonScaleFlameLizardEntity)
                && super.m_5603_(entity);
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // The explosion runs only on a ServerLevel and only while m_6084_ returns true for this
        // fireball.
        if (!(m_9236_() instanceof ServerLevel serverLevel) || !m_6084_()) {
            return;
        }

        Vec3 center = result.m_82450_();
        // A zero-size box at the impact point inflated by the radius gives a cube 5.2 blocks wide;
        // the distance test below trims its corners.
        AABB area = new AABB(center, center).m_82400_(EXPLOSION_RADIUS);
        Entity owner = m_19749_();
        for (LivingEntity target : serverLevel.m_6443_(LivingEntity.class, area,
                living -> living.m_6084_() && living != owner && !(living instanceof CrimsonScaleFlameLizardEntity))) {
            // Distance is measured from the target's position raised by half of m_20206_ to the
            // impact center.
            double distance = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D).m_82554_(center);
            if (distance > EXPLOSION_RADIUS) {
                continue;
            }
            // Linear falloff clamped at 25 percent: distance 0 gives 150 damage, 1.3 gives scale
            // 0.5 and 75 damage, 2.0 gives 0.23 clamped to 0.25 and 37.5 damage.
            float distanceScale = (float) Math.max(0.25D, 1.0D - distance / EXPLOSION_RADIUS);
            float damage = CENTER_DAMAGE * distanceScale;
            Entity policySource = owner == null ? this : owner;
            Vec3 attackOrigin = owner == null ? center : owner.m_20191_().m_82399_();
            // An intercepted target is skipped on its own; the others in range are still hit.
            if (ForcefieldCenterBehavior.interceptAttackPath(policySource, attackOrigin, target.m_20191_().m_82399_(), damage)) {
                continue;
            }
            target.m_6469_(m_269291_().m_269390_(this, owner), damage);
            GameApi.igniteForSeconds(target, 5.0F);
            // The center-to-target vector's x and z are negated for m_147240_, with strength 0.9
            // times the same falloff scale.
            Vec3 away = target.m_20182_().m_82546_(center);
            target.m_147240_(0.9D * distanceScale, -away.f_82479_, -away.f_82481_);
        }

        if (owner instanceof CrimsonScaleFlameLizardEntity lizard) {
            BeastMoveBlockBreaker.breakSphere(serverLevel, lizard, center, 2.4D, 1.8D, 24, 6.0F);
        }

        serverLevel.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        serverLevel.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_, center.f_82481_, 48, 0.85D, 0.85D, 0.85D, 0.12D);
        serverLevel.m_8767_(ParticleTypes.f_123756_, center.f_82479_, center.f_82480_, center.f_82481_, 18, 0.65D, 0.65D, 0.65D, 0.08D);
        serverLevel.m_5594_(null, m_20183_(), GameApi.soundValue(SoundEvents.f_11913_), SoundSource.HOSTILE, 0.9F, 1.25F);
        // Removed after the blast so the explosion is not repeated.
        m_146870_();
    }
}
