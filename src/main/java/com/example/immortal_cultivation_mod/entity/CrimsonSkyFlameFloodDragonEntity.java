package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.physics.DragonLookPose;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

/**
 * The crimson-sky flame flood dragon, a beast of the Nascent Soul realm. Its neck follows its look
 * (its x rotation) within DragonLookPose's limits, carrying the head and jaw hitboxes; it shoots
 * scales at its target; when it dies its soul escapes its body (EscapedYuanyingCoreEntity).
 */
public class CrimsonSkyFlameFloodDragonEntity extends PathfinderMob implements Enemy {
    private static final double NECK_HEIGHT = 2.4D;
    private static final double HEAD_REACH = 4.0D;
    private static final double JAW_REACH = 4.6D;
    private static final int SCALE_COOLDOWN = 30;
    private static final double SCALE_RANGE = 32.0D;

    private final ModelBonePartEntity<CrimsonSkyFlameFloodDragonEntity> head;
    private final ModelBonePartEntity<CrimsonSkyFlameFloodDragonEntity> jaw;
    private final PartEntity<?>[] parts;
    private float lookPitch;
    private float lookPitchO;
    private int scaleCooldown = SCALE_COOLDOWN;

    public CrimsonSkyFlameFloodDragonEntity(EntityType<? extends CrimsonSkyFlameFloodDragonEntity> type, Level level) {
        super(type, level);
        head = new ModelBonePartEntity<>(this, "head", 1.6F, 1.4F);
        jaw = new ModelBonePartEntity<>(this, "jaw", 1.4F, 0.7F);
        parts = new PartEntity<?>[] {head, jaw};
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 6000.0D)
                .m_22268_(Attributes.f_22281_, 60.0D)
                .m_22268_(Attributes.f_22277_, 48.0D);
    }

    /** The neck's pitch in degrees (negative up) between the last tick and this one. */
    public float getLookPitch(float partialTick) {
        return lookPitchO + (lookPitch - lookPitchO) * partialTick;
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        lookPitchO = lookPitch;
        lookPitch = DragonLookPose.advance(lookPitch, m_146909_());
        placeBone(head, HEAD_REACH, 0.0D);
        placeBone(jaw, JAW_REACH, -0.6D);
    }

    /** Puts the bone at its reach along the neck, turned by the look, in front of the body. */
    private void placeBone(ModelBonePartEntity<?> bone, double reach, double drop) {
        double pitch = Math.toRadians(lookPitch);
        double yaw = Math.toRadians(m_146908_());
        double forward = Math.cos(pitch) * reach;
        bone.moveCenterTo(m_20182_().m_82520_(-Math.sin(yaw) * forward,
                NECK_HEIGHT - Math.sin(pitch) * reach + drop, Math.cos(yaw) * forward));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        LivingEntity target = m_5448_();
        if (m_9236_().f_46443_ || target == null || !target.m_6084_() || --scaleCooldown > 0) {
            return;
        }
        scaleCooldown = SCALE_COOLDOWN;
        if (m_20280_(target) > SCALE_RANGE * SCALE_RANGE) {
            return;
        }
        CrimsonDragonScaleProjectileEntity scale = new CrimsonDragonScaleProjectileEntity(m_9236_(), this);
        scale.m_146884_(head.m_20191_().m_82399_());
        Vec3 aim = target.m_20191_().m_82399_().m_82546_(scale.m_20182_());
        // Aimed above the target by what the scale falls on its way, as a skeleton aims above for its
        // arrow's fall: 0.03 more a tick over the ticks its 1.6 a tick takes to cover the distance.
        double ticks = Math.sqrt(aim.f_82479_ * aim.f_82479_ + aim.f_82481_ * aim.f_82481_) / 1.6D;
        aim = aim.m_82520_(0.0D, 0.015D * ticks * (ticks + 1.0D), 0.0D);
        scale.m_20256_(aim.m_82541_().m_82490_(1.6D));
        m_9236_().m_7967_(scale);
    }

    /** Its Nascent Soul leaves the dead body. */
    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (!m_6084_() && m_9236_() instanceof ServerLevel level) {
            level.m_7967_(new EscapedYuanyingCoreEntity(level, this));
        }
    }
}
