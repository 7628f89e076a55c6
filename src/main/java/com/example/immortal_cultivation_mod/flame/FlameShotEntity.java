package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.FlameImpactPayload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;

/**
 * A flame shot from a vessel. Uncharged it hits one creature with its flame's shot damage and
 * sets its flame on the ground it strikes; charged (0 to 1, up to three times the power) it
 * bursts into a sphere of its flame's realm radius scaled by the charge, hurting every creature
 * in it alike and, where the owner's settings and build rights allow, burning a crater. It
 * launches slowly and speeds up over its first ticks.
 */
public class FlameShotEntity extends ThrowableProjectile {
    private static final EntityDataAccessor<String> KIND =
            SynchedEntityData.m_135353_(FlameShotEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Float> CHARGE =
            SynchedEntityData.m_135353_(FlameShotEntity.class, EntityDataSerializers.f_135029_);
    private static final String CHARGE_KEY = "FlameCharge";
    private static final double MAX_SPEED = 1.8D;
    /** The speed a full charge launches at, and the ticks it takes to reach full speed. */
    static final double SLOW_LAUNCH = 0.5D;
    private static final int RAMP_TICKS = 15;
    private static final int LIFETIME = 200;

    public FlameShotEntity(EntityType<? extends FlameShotEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    public FlameKind kind() {
        return FlameKind.fromId(f_19804_.m_135370_(KIND));
    }

    public void setKind(FlameKind kind) {
        f_19804_.m_135381_(KIND, kind.id());
    }

    public float charge() {
        return f_19804_.m_135370_(CHARGE);
    }

    /** Charge is kept within 0 to 1; what is not a finite number counts as none. */
    public void setCharge(float charge) {
        f_19804_.m_135381_(CHARGE, Float.isFinite(charge) ? Math.max(0.0F, Math.min(1.0F, charge)) : 0.0F);
        m_6210_();
    }

    /** One at no charge, three at full charge. */
    public float powerMultiplier() {
        return 1.0F + 2.0F * charge();
    }

    public float destructionRadius() {
        return Math.max(1.0F, kind().destructionRadius() * charge());
    }

    /** Damage reaches as far as the crater. */
    public float blastRadius() {
        return destructionRadius();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return super.m_6972_(pose).m_20388_(powerMultiplier());
    }

    /** Whether a hit may hurt the entity: never the owner, its allies or pets, nor players the server shields. */
    public boolean canDamageTarget(Entity target) {
        Entity owner = m_19749_();
        if (target == owner || target == this || !(target instanceof LivingEntity) || !target.m_6084_()) return false;
        if (owner != null && (owner.m_7307_(target)
                || target instanceof OwnableEntity pet && owner.m_20148_().equals(pet.m_21805_()))) {
            return false;
        }
        if (target instanceof Player player) {
            return !player.m_5833_() && !player.m_7500_()
                    && !(owner instanceof Player && m_20194_() != null && !m_20194_().m_129799_());
        }
        return true;
    }

    @Override
    protected boolean m_5603_(Entity target) {
        return super.m_5603_(target) && canDamageTarget(target);
    }

    /** A shot whose owner is gone, dead or a spectator does nothing where it lands. */
    private boolean ownerValid() {
        return m_19749_() instanceof LivingEntity owner && owner.m_6084_() && !owner.m_5833_();
    }

    /** Whether the shot may change terrain: its category is on for the shooter, who may build. */
    public boolean terrainAllowed() {
        return BlockBreakingSettings.enabled(this, BlockBreakingSettings.Category.FLAME_VESSELS)
                && !(m_19749_() instanceof Player player && !player.m_150110_().f_35938_);
    }

    @Override
    protected void m_6532_(HitResult result) {
        if (!(m_9236_() instanceof ServerLevel level) || m_213877_()) return;
        if (ownerValid()) {
            if (charge() > 0.0F) {
                Vec3 center = result instanceof BlockHitResult block
                        ? result.m_82450_().m_82549_(Vec3.m_82528_(block.m_82434_().m_122436_()).m_82490_(0.05D))
                        : result.m_82450_();
                burst(level, result, center);
            } else if (result instanceof EntityHitResult entityHit) {
                if (canDamageTarget(entityHit.m_82443_())) burn((LivingEntity) entityHit.m_82443_());
            } else if (result instanceof BlockHitResult block && result.m_6662_() == HitResult.Type.BLOCK
                    && terrainAllowed()) {
                placeFire(block.m_82425_().m_121945_(block.m_82434_()), block.m_82434_());
            }
        }
        m_146870_();
    }

    /** The shot's damage, then, only if the hit was taken, its burn and a push away from the shot. */
    private void burn(LivingEntity target) {
        if (!target.m_6469_(m_269291_().m_268998_(DamageTypes.f_268684_, this, m_19749_()), kind().shotDamage() * powerMultiplier())) {
            return;
        }
        if (kind().special()) {
            SpiritFlameBurnEffect.ignite(target, kind());
        } else {
            GameApi.igniteForSeconds(target, 4.0F);
        }
        Vec3 away = target.m_20182_().m_82546_(m_20182_());
        target.m_147240_(0.5D, -away.f_82479_, -away.f_82481_);
    }

    /**
     * The charged burst: an explosion by this shot that its events may cancel or filter. Every
     * creature it lists in the sphere is hurt in full whatever stands between; the blocks it lists
     * are burnt away at once.
     */
    private void burst(ServerLevel level, HitResult result, Vec3 center) {
        float radius = blastRadius();
        boolean terrain = terrainAllowed();
        Explosion explosion = new Explosion(level, this, center.f_82479_, center.f_82480_, center.f_82481_, radius,
                false, terrain ? Explosion.BlockInteraction.DESTROY : Explosion.BlockInteraction.KEEP);
        if (MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(level, explosion))) return;
        if (terrain) FlameTerrainDestruction.collect(level, center, radius, explosion.m_46081_());
        List<Entity> entities = new java.util.ArrayList<>(level.m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(radius),
                living -> living.m_20238_(center) <= radius * radius && canDamageTarget(living)));
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, entities));
        for (Entity entity : entities) {
            if (entity instanceof LivingEntity living) burn(living);
        }
        if (result instanceof BlockHitResult) {
            FlameImpactPayload.prepare(this, result, center)
                    .ifPresent(payload -> level.m_6907_().forEach(player -> PacketDistributor.sendToPlayer(player, payload)));
        }
        FlameTerrainDestruction.clear(level, explosion.m_46081_(), m_19749_());
    }

    /**
     * Sets this flame's block at pos, as the owner would place it: only into air on a floor that
     * holds it, only where the owner may build, and taken back, block entity and all, when the
     * placement is refused.
     */
    public boolean placeFire(BlockPos pos, Direction face) {
        Level level = m_9236_();
        BlockState fire = kind().block().m_49966_();
        Entity owner = m_19749_();
        if (!level.m_8055_(pos).m_60795_() || !fire.m_60710_(level, pos)
                || owner instanceof Player player && !player.m_36204_(pos, face, ItemStack.f_41583_)) {
            return false;
        }
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
        level.m_7731_(pos, fire, 11);
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot,
                level.m_8055_(pos.m_121945_(face.m_122424_())), owner))) {
            level.m_7731_(pos, snapshot.getReplacedBlock(), 11);
            return false;
        }
        return true;
    }

    /** Keeps its heading and speeds up from its launch to full speed over its first ticks. */
    @Override
    public void m_8119_() {
        double speed = m_20184_().m_82553_();
        super.m_8119_();
        if (m_213877_() || m_9236_().f_46443_) return;
        if (f_19797_ > LIFETIME) {
            m_146870_();
            return;
        }
        double ramp = SLOW_LAUNCH + (MAX_SPEED - SLOW_LAUNCH) * Math.min(1.0D, (f_19797_ + 1) / (double) RAMP_TICKS);
        Vec3 motion = m_20184_();
        if (motion.m_82556_() > 1.0E-7D) {
            m_20256_(motion.m_82541_().m_82490_(Math.min(MAX_SPEED, Math.max(speed, ramp))));
        }
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(KIND, FlameKind.CRIMSON.id());
        f_19804_.m_135372_(CHARGE, 0.0F);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("FlameKind", kind().id());
        tag.m_128350_(CHARGE_KEY, charge());
        tag.m_128405_("FlameAge", f_19797_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setKind(FlameKind.fromId(tag.m_128461_("FlameKind")));
        setCharge(tag.m_128457_(CHARGE_KEY));
        f_19797_ = tag.m_128451_("FlameAge");
    }
}
