/*
 * Drives a thrown projectile that deals a flat 280 damage and a 6-second ignite to the living
 * entity it strikes, and on a block hit may place Blocks.f_50083_ beside the struck face. Both hit
 * handlers end in finishImpact, which on a ServerLevel spawns the burst particles and sound, lets
 * a CrimsonSkyFlameFloodDragonEntity owner break a small sphere of blocks, and removes the
 * projectile. m_5603_ filters candidates first, so the owner and three allied entity types are
 * never struck. Where f_46443_ is false, m_8119_ removes the projectile once f_19797_ passes 80.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CrimsonDragonScaleProjectileEntity extends ThrowableItemProjectile {
    /**
     * The same flat amount goes to the forcefield check and to the hit itself, so an intercepting
     * field is tested against the full damage.
     */
    private static final float DAMAGE = 280.0F;

    public CrimsonDragonScaleProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
    }

    public CrimsonDragonScaleProjectileEntity(Level level, LivingEntity owner) {
        super(ModEntities.CRIMSON_DRAGON_SCALE_PROJECTILE.get(), owner, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.CHI_LIN.get();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Where f_46443_ is set, only trailing particles are spawned, pushed against the current
        // motion (ember at 0.12 of the velocity, spark at 0.05); the lifetime removal runs only on
        // the other side.
        if (this.m_9236_().f_46443_) {
            this.m_9236_().m_7106_((ParticleOptions) ModParticles.DRAGON_EMBER.get(), this.m_20185_(), this.m_20186_(), this.m_20189_(), -this.m_20184_().f_82479_ * 0.12D, -this.m_20184_().f_82480_ * 0.12D, -this.m_20184_().f_82481_ * 0.12D);
            // Spark particles appear only on even f_19797_ values, so every second update.
            if ((this.f_19797_ & 1) == 0) {
                this.m_9236_().m_7106_((ParticleOptions) ModParticles.DRAGON_SCALE_SPARK.get(), this.m_20185_(), this.m_20186_(), this.m_20189_(), -this.m_20184_().f_82479_ * 0.05D, -this.m_20184_().f_82480_ * 0.05D, -this.m_20184_().f_82481_ * 0.05D);
            }
        } else if (this.f_19797_ > 80) {
            this.m_146870_();
        }
    }

    protected boolean m_5603_(Entity entity) {
        // A model bone part is resolved to its parent before the checks, so hitting a sub-part of
        // the owner or of an allied beast is filtered the same as hitting its body.
        Entity target = ModelBonePartEntity.resolveParent(entity);
        return target != this.m_19749_() && !(target instanceof CrimsonSkyFlameFloodDragonEntity) && !(target instanceof CrimsonScaleFlameLizardEntity) && !(target instanceof EscapedYuanyingCoreEntity) && super.m_5603_(entity);
    }

    protected void m_5790_(EntityHitResult result) {
        // A null result from resolveLiving skips damage but still finishes the impact, so
        // non-living hits also consume the projectile.
        LivingEntity target = ModelBonePartEntity.resolveLiving(result.m_82443_());
        if (!this.m_9236_().f_46443_ && target != null) {
            Entity owner = this.m_19749_();
            // Without an owner, the projectile itself is used as the policy source and its own
            // position as the attack origin, so the forcefield check still has a path to test.
            Entity policySource = owner == null ? this : owner;
            Vec3 attackOrigin = owner == null ? this.m_20182_() : owner.m_20191_().m_82399_();
            // If a forcefield intercepts the path from origin to the target's box center, no
            // damage or ignite is applied, but finishImpact still runs and the projectile is
            // consumed.
            if (ForcefieldCenterBehavior.interceptAttackPath(policySource, attackOrigin, target.m_20191_().m_82399_(), DAMAGE)) {
                this.finishImpact(result);
                return;
            }
            target.m_6469_(this.m_269291_().m_269390_(this, this.m_19749_()), DAMAGE);
            GameApi.igniteForSeconds(target, 6.0F);
        }
        this.finishImpact(result);
    }

    protected void m_8060_(BlockHitResult result) {
        // Placement is attempted only where f_46443_ is false and only while the game rule
        // GameRules.f_46132_ is enabled.
        if (!this.m_9236_().f_46443_ && this.m_9236_().m_46469_().m_46207_(GameRules.f_46132_)) {
            Direction face = result.m_82434_();
            // The target position is the neighbour of the struck block on the face that was hit.
            BlockPos firePos = result.m_82425_().m_121945_(face);
            Entity owner = this.m_19749_();
            // Only a living owner is tested against forcefield routes; with a null or non-living
            // owner, blocked stays false.
            boolean blocked = owner instanceof LivingEntity living && CenterEffectSupport.isForcefieldRouteBlocked(living, living.m_20191_().m_82399_(), Vec3.m_82512_(firePos));
            // All three must hold: no blocking forcefield, m_60795_ true for the state at the
            // target position, and the COMPANIONS block-breaking setting enabled for the owner (or
            // for this projectile when ownerless).
            if (!blocked && this.m_9236_().m_8055_(firePos).m_60795_() && BlockBreakingSettings.enabled(owner == null ? this : owner, BlockBreakingSettings.Category.COMPANIONS)) {
                this.m_9236_().m_46597_(firePos, Blocks.f_50083_.m_49966_());
            }
        }

        // Runs whether or not anything was placed, so every block hit ends the projectile.
        this.finishImpact(result);
    }

    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
    }

    /**
     * Shared ending for both hit handlers; outside a ServerLevel it does nothing, so removal and
     * effects come only from the server side.
     */
    private void finishImpact(HitResult result) {
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            if (this.m_19749_() instanceof CrimsonSkyFlameFloodDragonEntity dragon) {
                // Only a dragon owner breaks terrain at the impact point, using the fixed sizes
                // and limits passed to breakSphere.
                BeastMoveBlockBreaker.breakSphere(serverLevel, dragon, result.m_82450_(), 1.3D, 1.1D, 16, 12.0F);
            }
            serverLevel.m_8767_((SimpleParticleType) ModParticles.DRAGON_EMBER.get(), result.m_82450_().f_82479_, result.m_82450_().f_82480_, result.m_82450_().f_82481_, 18, 0.34D, 0.34D, 0.34D, 0.09D);
            serverLevel.m_8767_((SimpleParticleType) ModParticles.DRAGON_SCALE_SPARK.get(), result.m_82450_().f_82479_, result.m_82450_().f_82480_, result.m_82450_().f_82481_, 12, 0.26D, 0.26D, 0.26D, 0.16D);
            serverLevel.m_5594_(null, this.m_20183_(), SoundEvents.f_11874_, SoundSource.HOSTILE, 0.65F, 1.45F);
            this.m_146870_();
        }
    }
}
