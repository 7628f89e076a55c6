/*
 * Flies as a thrown crystal that strikes only Players and CultivationNpc entities, never its owner
 * or a KongmingBeetleEntity, resolving bone parts to their parent first. An entity hit deals 85
 * direct damage plus 10 ticks of DAZE, then 55 splash damage to others within 1.65 blocks, and
 * discards the projectile. A block hit deals the same splash, then sticks to the hit face for 45
 * server ticks. Each target must pass ForcefieldCenterBehavior.interceptAttackPath, and a block
 * hit whose route from the owner is blocked only flashes and discards. An unstuck projectile is
 * discarded on the server after 100 ticks.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class KongmingCrystalProjectileEntity extends ThrowableItemProjectile {
    private static final float DIRECT_DAMAGE = 85.0F;
    private static final float SPLASH_DAMAGE = 55.0F;
    private static final double SPLASH_RADIUS = 1.65D;
    private static final int STUCK_LIFETIME = 45;

    /**
     * stickAt sets stuck on both sides. stuckTicks only counts on the server and restarts at 0 on
     * every stickAt call.
     */
    private boolean stuck;
    private int stuckTicks;

    public KongmingCrystalProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public KongmingCrystalProjectileEntity(Level level, LivingEntity owner) {
        super(ModEntities.KONGMING_CRYSTAL_PROJECTILE.get(), owner, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.KONGMING_STONE.get();
    }

    @Override
    public void m_8119_() {
        // While stuck, motion is re-zeroed each tick and super.m_8119_ is skipped, so no further
        // flight or hit handling runs. The 45th counted tick discards it.
        if (stuck) {
            m_20242_(true);
            f_19794_ = true;
            m_20256_(Vec3.f_82478_);
            if (!m_9236_().f_46443_ && ++stuckTicks >= STUCK_LIFETIME) {
                m_146870_();
            }
            return;
        }

        super.m_8119_();
        if (m_9236_().f_46443_) {
            m_9236_().m_7106_(ModParticles.METHOD_QI_DARK.get(), m_20185_(), m_20186_(), m_20189_(),
                    0.0D, -0.015D, 0.0D);
            // Every even f_19797_ adds a second particle with x and z speed in [-0.04, 0.04), from
            // (random 0..1 - 0.5) * 0.08.
            if ((f_19797_ & 1) == 0) {
                m_9236_().m_7106_(ParticleTypes.f_123760_, m_20185_(), m_20186_(), m_20189_(),
                        (f_19796_.m_188500_() - 0.5D) * 0.08D,
                        0.01D,
                        (f_19796_.m_188500_() - 0.5D) * 0.08D);
            }
        } else if (f_19797_ > 100) {
            m_146870_();
        }
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Resolves bone parts first, so the owner and beetle exclusions also cover their hitbox
        // parts. The Player/CultivationNpc filter is then added on top of the inherited check.
        Entity resolved = ModelBonePartEntity.resolveParent(entity);
        return resolved != m_19749_()
                && !(resolved instanceof KongmingBeetleEntity)
                && (resolved instanceof Player || resolved instanceof CultivationNpc)
                && super.m_5603_(entity);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        LivingEntity directTarget = ModelBonePartEntity.resolveLiving(result.m_82443_());
        Vec3 impact = result.m_82450_();
        // A direct target stopped by the forcefield check takes no direct damage or DAZE, but
        // splash and impact effects still run. Passing it to damageSplash keeps it from being hit
        // twice.
        if (directTarget != null && canDamage(serverLevel, directTarget, DIRECT_DAMAGE)) {
            directTarget.m_6469_(m_269291_().m_269390_(this, m_19749_()), DIRECT_DAMAGE);
            directTarget.m_7292_(new MobEffectInstance(ModEffects.DAZE.get(), 10, 0, false, true, true));
        }
        damageSplash(serverLevel, impact, directTarget);
        finishImpact(serverLevel, impact);
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            // On a level that is not a ServerLevel the hit only applies stickAt. Damage, sounds
            // and the route check happen only on the server.
            stickAt(result);
            return;
        }

        Vec3 impact = result.m_82450_();
        // When the route from the owner's box centre to the impact is blocked, the projectile ends
        // without splash damage or sticking.
        if (routeBlocked(impact)) {
            blockedImpact(serverLevel, impact);
            m_146870_();
            return;
        }

        damageSplash(serverLevel, impact, null);
        impactParticles(serverLevel, impact);
        serverLevel.m_5594_(null, result.m_82425_(), SoundEvents.f_144245_, SoundSource.HOSTILE,
                0.8F, 0.65F + f_19796_.m_188501_() * 0.2F);
        stickAt(result);
    }

    private void damageSplash(ServerLevel level, Vec3 impact, LivingEntity directTarget) {
        // The query box is a cube reaching 1.65 from the impact on each axis. The squared check
        // against 1.65 * 1.65 = 2.7225 then drops entities in its corners, for example a box 1.5
        // away on both x and z (1.5² + 1.5² = 4.5).
        AABB area = new AABB(impact, impact).m_82400_(SPLASH_RADIUS);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                candidate -> candidate != directTarget
                        && candidate != m_19749_()
                        && (candidate instanceof Player || candidate instanceof CultivationNpc))) {
            if (target.m_20191_().m_272282_(impact) > SPLASH_RADIUS * SPLASH_RADIUS) {
                continue;
            }
            if (!canDamage(level, target, SPLASH_DAMAGE)) {
                continue;
            }
            target.m_6469_(m_269291_().m_269390_(this, m_19749_()), SPLASH_DAMAGE);
            Vec3 away = target.m_20182_().m_82546_(impact);
            target.m_147240_(0.55D, -away.f_82479_, -away.f_82481_);
        }
    }

    private boolean canDamage(ServerLevel level, LivingEntity target, float damage) {
        // With no owner, the projectile itself is the attacker and the path starts one motion step
        // behind it (position minus velocity). Otherwise the path starts at the owner's box
        // centre. Either way it ends at the target's box centre.
        Entity attacker = m_19749_() == null ? this : m_19749_();
        Vec3 source = m_19749_() == null ? m_20182_().m_82546_(m_20184_()) : m_19749_().m_20191_().m_82399_();
        return !ForcefieldCenterBehavior.interceptAttackPath(
                attacker, source, target.m_20191_().m_82399_(), damage);
    }

    private boolean routeBlocked(Vec3 destination) {
        // Without a living owner there is no route to test, so this returns false and the block
        // hit goes on.
        return m_19749_() instanceof LivingEntity owner
                && CenterEffectSupport.isForcefieldRouteBlocked(
                        owner, owner.m_20191_().m_82399_(), destination);
    }

    private void stickAt(BlockHitResult result) {
        // Moves the resting point 0.06 out along the hit face's direction. A hit on an UP face at
        // y = 64.0 rests at y = 64.06, just off the surface.
        Vec3 normal = Vec3.m_82528_(result.m_82434_().m_122436_()).m_82490_(0.06D);
        Vec3 position = result.m_82450_().m_82549_(normal);
        m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        m_20256_(Vec3.f_82478_);
        m_20242_(true);
        f_19794_ = true;
        stuck = true;
        stuckTicks = 0;
    }

    private void finishImpact(ServerLevel level, Vec3 impact) {
        impactParticles(level, impact);
        level.m_5594_(null, m_20183_(), SoundEvents.f_144050_, SoundSource.HOSTILE,
                1.0F, 0.72F + f_19796_.m_188501_() * 0.2F);
        m_146870_();
    }

    private void blockedImpact(ServerLevel level, Vec3 impact) {
        level.m_8767_(ParticleTypes.f_123789_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 10, 0.2D, 0.2D, 0.2D, 0.05D);
        level.m_5594_(null, m_20183_(), GameApi.soundValue(SoundEvents.f_12377_),
                SoundSource.HOSTILE, 0.45F, 1.65F);
    }

    private void impactParticles(ServerLevel level, Vec3 impact) {
        level.m_8767_(ModParticles.METHOD_QI_DARK.get(), impact.f_82479_, impact.f_82480_, impact.f_82481_,
                24, 0.65D, 0.35D, 0.65D, 0.055D);
        level.m_8767_(ParticleTypes.f_123760_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                30, 0.75D, 0.45D, 0.75D, 0.18D);
        level.m_8767_(ParticleTypes.f_123810_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                8, 0.35D, 0.25D, 0.35D, 0.045D);
    }
}
