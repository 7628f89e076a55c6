/*
 * Implements a throwable beast projectile in three kinds: wind feather, stone pellet and fire
 * feather. The shooter calls configure to set the owner, kind and damage, the display item and the
 * gravity flag, and kind and damage live in synced entity data. Each tick the client side spawns a
 * trail for the kind, and the server side discards the projectile once its tick count passes 100.
 * On an entity or block hit the server damages the target and runs impact effects for the kind,
 * and the projectile is then removed. Kind and damage are written to the tag and read back with
 * clamping.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class CultivationBeastProjectileEntity extends ThrowableItemProjectile {
    public enum Kind {
        WIND_FEATHER,
        STONE_PELLET,
        FIRE_FEATHER
    }

    /**
     * Kind is kept as its ordinal in synced data, so the client, which only draws particles, reads
     * the same kind the server set.
     */
    private static final EntityDataAccessor<Integer> DATA_KIND = SynchedEntityData.m_135353_(CultivationBeastProjectileEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_DAMAGE = SynchedEntityData.m_135353_(CultivationBeastProjectileEntity.class, EntityDataSerializers.f_135029_);

    public CultivationBeastProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) { super(type, level); }

    /**
     * The owner, kind and damage are set together here, so the synced data, the shown item and the
     * gravity flag agree with each other.
     */
    public void configure(LivingEntity owner, Kind kind, float damage) {
        m_5602_(owner);
        this.f_19804_.m_135381_(DATA_KIND, kind.ordinal());
        // Negative damage is clamped, so a damage of -3 is stored as 0.
        this.f_19804_.m_135381_(DATA_DAMAGE, Math.max(0.0F, damage));
        m_37446_(new ItemStack(itemForKind(kind)));
        // Stone pellets fall under gravity, feathers fly straight
        m_20242_(kind != Kind.STONE_PELLET);
    }

    /**
     * If the data holder is null, this falls back to WIND_FEATHER.
     */
    public Kind projectileKind() {
        if (this.f_19804_ == null) return Kind.WIND_FEATHER;
        int ordinal = this.f_19804_.m_135370_(DATA_KIND);
        // The ordinal is clamped to 0..2, so 5 becomes FIRE_FEATHER and -1 becomes WIND_FEATHER,
        // and an out-of-range value can never throw.
        return Kind.values()[Math.max(0, Math.min(Kind.values().length - 1, ordinal))];
    }

    /**
     * Both accessors get defaults here: kind 0 (WIND_FEATHER) and damage 0. These hold until
     * configure or the tag read overwrites them.
     */
    @Override protected void m_8097_() { super.m_8097_(); this.f_19804_.m_135372_(DATA_KIND, 0); this.f_19804_.m_135372_(DATA_DAMAGE, 0.0F); }
    /**
     * The default item is the wind feather item, matching the default kind 0.
     */
    @Override protected Item m_7881_() { return itemForKind(Kind.WIND_FEATHER); }

    private static Item itemForKind(Kind kind) { return switch (kind) { case WIND_FEATHER -> ModItems.WIND_FEATHER.get(); case STONE_PELLET -> ModItems.MINERAL_MARROW.get(); case FIRE_FEATHER -> ModItems.EMBER_FEATHER.get(); }; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            Vec3 motion = m_20184_();
            switch (projectileKind()) {
                // The particle velocity points against the motion and is scaled by the kind's
                // factor. A motion of (1, 0, 0) gives a wind particle speed of (-0.03, 0, 0).
                case WIND_FEATHER -> m_9236_().m_7106_((ParticleOptions)ModParticles.METHOD_QI_WIND.get(), m_20185_(), m_20186_(), m_20189_(), -motion.f_82479_ * 0.03, -motion.f_82480_ * 0.03, -motion.f_82481_ * 0.03);
                case STONE_PELLET -> m_9236_().m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152550_.m_49966_()), m_20185_(), m_20186_(), m_20189_(), -motion.f_82479_ * 0.02, -motion.f_82480_ * 0.02, -motion.f_82481_ * 0.02);
                case FIRE_FEATHER -> {
                    m_9236_().m_7106_(ParticleTypes.f_123744_, m_20185_(), m_20186_(), m_20189_(), -motion.f_82479_ * 0.04, -motion.f_82480_ * 0.04, -motion.f_82481_ * 0.04);
                    m_9236_().m_7106_(ParticleTypes.f_123762_, m_20185_(), m_20186_(), m_20189_(), 0.0, 0.0, 0.0);
                }
            }
        } else if (this.f_19797_ > 100) {
            // Server-side lifetime limit
            m_146870_();
        }
    }

    // Never hits its owner or any other bestiary beast
    @Override protected boolean m_5603_(Entity entity) {
        // Bone parts are resolved to their parent first, so hitting a part of the owner's own
        // model counts as hitting the owner.
        Entity resolved = ModelBonePartEntity.resolveParent(entity);
        return resolved != m_19749_() && !(resolved instanceof CultivationBestiaryBeastEntity) && super.m_5603_(entity);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Hit handling runs only on a server level.
        if (!(m_9236_() instanceof ServerLevel server)) return;
        LivingEntity target = ModelBonePartEntity.resolveLiving(result.m_82443_());
        float damage = this.f_19804_.m_135370_(DATA_DAMAGE);
        // Damage is applied only when a living target resolves, no forcefield intercepts the path,
        // and the damage call returns true. The damage source uses this projectile and its owner.
        // Knockback and fire follow only a hit that landed.
        if (target != null && canDamage(target, damage) && target.m_6469_(m_269291_().m_269104_(this, m_19749_()), damage)) {
            switch (projectileKind()) {
                // The push uses only the horizontal part of the normalized motion, with a fixed
                // upward value. Motion along +x gives a push of (0.28, 0.08, 0). The stone pellet
                // uses the same scheme with 0.42 and 0.15.
                case WIND_FEATHER -> { Vec3 push = m_20184_().m_82541_().m_82490_(0.28); target.m_5997_(push.f_82479_, 0.08, push.f_82481_); }
                case STONE_PELLET -> { Vec3 push = m_20184_().m_82541_().m_82490_(0.42); target.m_5997_(push.f_82479_, 0.15, push.f_82481_); }
                case FIRE_FEATHER -> GameApi.igniteForSeconds(target, 3.0F);
            }
        }
        // Impact effects and removal run even when the target is null or the damage was blocked.
        impact(server, result.m_82450_());
        m_146870_();
    }

    /**
     * For a block hit, impact effects run only on the server, but the projectile is removed on
     * both sides.
     */
    @Override protected void m_8060_(BlockHitResult result) {
        if (m_9236_() instanceof ServerLevel server) impact(server, result.m_82450_());
        m_146870_();
    }

    // False when a forcefield blocks the path from the shooter to the target
    private boolean canDamage(LivingEntity target, float damage) {
        Entity owner = m_19749_();
        // With no owner, the projectile itself is the source and its own position is the origin.
        // Otherwise the path starts at the centre of the owner's bounding box.
        Entity source = owner == null ? this : owner;
        Vec3 origin = owner == null ? m_20182_() : owner.m_20191_().m_82399_();
        return !ForcefieldCenterBehavior.interceptAttackPath(source, origin, target.m_20191_().m_82399_(), damage);
    }

    private void impact(ServerLevel server, Vec3 point) {
        switch (projectileKind()) {
            case WIND_FEATHER -> { server.m_8767_((SimpleParticleType)ModParticles.METHOD_QI_WIND.get(), point.f_82479_, point.f_82480_, point.f_82481_, 10, 0.25, 0.25, 0.25, 0.08); server.m_5594_(null, m_20183_(), SoundEvents.f_12230_, SoundSource.HOSTILE, 0.7F, 1.35F); }
            case STONE_PELLET -> { server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152550_.m_49966_()), point.f_82479_, point.f_82480_, point.f_82481_, 12, 0.24, 0.24, 0.24, 0.08); server.m_5594_(null, m_20183_(), SoundEvents.f_144108_, SoundSource.HOSTILE, 0.8F, 0.9F); }
            case FIRE_FEATHER -> {
                // Blocks are broken only when the owner is a bestiary beast.
                if (m_19749_() instanceof CultivationBestiaryBeastEntity owl) {
                    BeastMoveBlockBreaker.breakSphere(server, owl, point, 1.3, 1.1, 16, 8.0F);
                }
                server.m_8767_(ParticleTypes.f_123744_, point.f_82479_, point.f_82480_, point.f_82481_, 16, 0.35, 0.18, 0.35, 0.06);
                CultivationBeastFirePatchEntity patch = ModEntities.CULTIVATION_BEAST_FIRE_PATCH.get().m_20615_(server);
                // The fire patch is spawned only if entity creation returns non-null. It is placed
                // 0.05 above the impact point and carries the same owner.
                if (patch != null) { patch.m_6034_(point.f_82479_, point.f_82480_ + 0.05, point.f_82481_); patch.configure(m_19749_(), 20.0F, 60, 1.35); server.m_7967_(patch); }
                server.m_5594_(null, m_20183_(), SoundEvents.f_11874_, SoundSource.HOSTILE, 0.8F, 1.1F);
            }
        }
    }

    /**
     * The kind is stored as its ordinal and the damage as a float, under the two keys that the
     * read below uses.
     */
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("BestiaryProjectileKind", projectileKind().ordinal()); tag.m_128350_("BestiaryProjectileDamage", this.f_19804_.m_135370_(DATA_DAMAGE)); }
    /**
     * On reading, the kind is clamped into range and the damage to zero or above. The item and
     * gravity flag are then reapplied the same way configure sets them, so a restored stone pellet
     * falls again.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); this.f_19804_.m_135381_(DATA_KIND, Math.max(0, Math.min(Kind.values().length - 1, tag.m_128451_("BestiaryProjectileKind")))); this.f_19804_.m_135381_(DATA_DAMAGE, Math.max(0.0F, tag.m_128457_("BestiaryProjectileDamage"))); m_37446_(new ItemStack(itemForKind(projectileKind()))); m_20242_(projectileKind() != Kind.STONE_PELLET); }
}
