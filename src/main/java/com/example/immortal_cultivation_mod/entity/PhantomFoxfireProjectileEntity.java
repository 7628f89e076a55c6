/*
 * Fire projectile shot by a PhantomVeilFoxEntity that curves toward a target. configure stores the
 * target's UUID in synced data, along with a cast id and a curve sign. On the server each tick
 * steers it toward the target's eyes, with a sideways bend that fades out over 35 ticks, and it
 * expires once its tick count passes 90. A hit on a living entity deals the fox's technique damage
 * and reports back through recordFoxfireHit. Any removal through impact spawns particles, and
 * breaks blocks when the fox's destructive realm is 3 or higher. The owner and fox clones can't be
 * hit.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class PhantomFoxfireProjectileEntity extends ThrowableItemProjectile {
    private static final EntityDataAccessor<Optional<UUID>> TARGET_UUID =
            SynchedEntityData.m_135353_(PhantomFoxfireProjectileEntity.class, EntityDataSerializers.f_135041_);
    private UUID castId;
    private int curveDirection;

    public PhantomFoxfireProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
        // Gravity is turned off here and again on every tick, so the flight path comes only from
        // the steering.
        m_20242_(true);
    }

    public PhantomFoxfireProjectileEntity(Level level, PhantomVeilFoxEntity owner) {
        super(ModEntities.PHANTOM_FOXFIRE.get(), owner, level);
        m_20242_(true);
    }

    public void configure(LivingEntity target, UUID castId, int curveDirection) {
        // With a null target the id is empty, and the projectile keeps flying straight.
        f_19804_.m_135381_(TARGET_UUID, target == null ? Optional.empty() : Optional.of(target.m_20148_()));
        this.castId = castId;
        // Reduces the direction to its sign, so 5 becomes 1, -3 becomes -1 and 0 means no bend.
        this.curveDirection = Integer.compare(curveDirection, 0);
    }

    @Override protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(TARGET_UUID, Optional.empty());
    }

    @Override protected Item m_7881_() { return Items.f_42613_; }

    @Override
    public void m_8119_() {
        m_20242_(true);
        if (!m_9236_().f_46443_) homeTowardTarget();
        super.m_8119_();
        spawnTrail();
        // Lifetime cap: once tickCount exceeds 90 the projectile bursts and is removed on the
        // server.
        if (!m_9236_().f_46443_ && f_19797_ > 90) {
            impactParticles();
            m_146870_();
        }
    }

    private void homeTowardTarget() {
        LivingEntity target = resolveTarget();
        // With no target, or a dead one, the current velocity is left unchanged.
        if (target == null || !target.m_6084_()) return;
        Vec3 current = m_20184_();
        // Speed never drops below 0.85 per tick, and a faster current speed is kept.
        double speed = Math.max(0.85D, current.m_82553_());
        Vec3 desired = target.m_146892_().m_82546_(m_20182_()).m_82541_();
        // Horizontal vector at right angles to the aim, scaled by curve sign × fade × 0.22; the
        // fade is 1 at tick 0, 0.5 at tick 17.5 and 0 from tick 35 on.
        Vec3 side = new Vec3(-desired.f_82481_, 0.0D, desired.f_82479_)
                .m_82490_(curveDirection * Math.max(0.0D, 1.0D - f_19797_ / 35.0D) * 0.22D);
        // Blends 82% of the current heading with 18% of the aim plus the side push; a near-zero
        // velocity uses the aim directly, because a zero vector can't be normalized.
        Vec3 steered = current.m_82556_() < 0.00001D ? desired
                : current.m_82541_().m_82490_(0.82D).m_82549_(desired.m_82490_(0.18D)).m_82549_(side);
        // Normalizing and then rescaling means steering turns the projectile without changing its
        // speed.
        m_20256_(steered.m_82541_().m_82490_(speed));
    }

    private LivingEntity resolveTarget() {
        Optional<UUID> targetId = f_19804_.m_135370_(TARGET_UUID);
        // Only a ServerLevel can look entities up by UUID, so on the client this returns null.
        return targetId.isPresent() && m_9236_() instanceof ServerLevel serverLevel
                && serverLevel.m_8791_(targetId.get()) instanceof LivingEntity living ? living : null;
    }

    private void spawnTrail() {
        Vec3 motion = m_20184_();
        // Two particles per tick, the second 0.18 of a tick's motion behind; both drift backward
        // at 2.5% of the velocity.
        for (int i = 0; i < 2; i++) {
            double back = 0.18D * i;
            m_9236_().m_7106_(i == 0 ? ParticleTypes.f_123745_ : ParticleTypes.f_123771_,
                    m_20185_() - motion.f_82479_ * back, m_20186_() - motion.f_82480_ * back,
                    m_20189_() - motion.f_82481_ * back,
                    -motion.f_82479_ * 0.025D, -motion.f_82480_ * 0.025D, -motion.f_82481_ * 0.025D);
        }
    }

    @Override protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        // Checks use the entity returned by ModelBonePartEntity.resolveParent rather than the raw
        // hit entity.
        Entity hit = ModelBonePartEntity.resolveParent(result.m_82443_());
        Entity owner = m_19749_();
        // Returning here skips removal, so the projectile keeps flying after touching a non-living
        // entity, its owner or a clone.
        if (!(hit instanceof LivingEntity target) || hit == owner || hit instanceof PhantomVeilFoxCloneEntity) return;
        // recordFoxfireHit runs only when the hurt call accepts the damage, scaled by the fox from
        // a base of 180.
        if (owner instanceof PhantomVeilFoxEntity fox && target.m_6469_(
                m_269291_().m_269104_(this, fox), fox.techniqueDamage(180.0F))) {
            fox.recordFoxfireHit(target, castId);
        }
        impactParticles();
        m_146870_();
    }

    @Override protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        impactParticles();
        m_146870_();
    }

    private void impactParticles() {
        if (!(m_9236_() instanceof ServerLevel serverLevel)) return;
        // Block breaking follows the fox's destructive realm and runs only when it is 3 or higher.
        if (m_19749_() instanceof PhantomVeilFoxEntity fox && BeastMoveBlockBreaker.destructiveRealm(fox) >= 3) {
            BeastMoveBlockBreaker.breakSphere(serverLevel, fox, m_20182_(), 1.5D, 1.2D, 24, 8.0F);
        }
        serverLevel.m_8767_(ParticleTypes.f_123745_, m_20185_(), m_20186_(), m_20189_(), 12, 0.3D, 0.3D, 0.3D, 0.04D);
        serverLevel.m_8767_(ParticleTypes.f_123771_, m_20185_(), m_20186_(), m_20189_(), 8, 0.25D, 0.25D, 0.25D, 0.03D);
    }

    /**
     * Mirrors the hit filter so that the owner and clones are never chosen as collision targets.
     */
    @Override protected boolean m_5603_(Entity target) {
        Entity resolved = ModelBonePartEntity.resolveParent(target);
        return resolved != m_19749_() && !(resolved instanceof PhantomVeilFoxCloneEntity) && super.m_5603_(target);
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        f_19804_.m_135370_(TARGET_UUID).ifPresent(uuid -> tag.m_128362_("Target", uuid));
        if (castId != null) tag.m_128362_("Cast", castId);
        tag.m_128405_("Curve", curveDirection);
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing Cast key gives a null cast id, and a missing Curve reads as 0, so a loaded
        // projectile without these keys flies without a bend.
        if (tag.m_128403_("Target")) f_19804_.m_135381_(TARGET_UUID, Optional.of(tag.m_128342_("Target")));
        castId = tag.m_128403_("Cast") ? tag.m_128342_("Cast") : null;
        curveDirection = tag.m_128451_("Curve");
    }
}
