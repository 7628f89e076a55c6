/*
 * Runs a "jindan" cultivator NPC whose cultivation state, cast countdown and skin id live in
 * synced entity data, while profile, combat and spell logic go to NpcProfile, NpcCombatBrain,
 * DielangShield and NpcSpellcasting. When f_46443_ is false, each m_8119_ ensures the profile,
 * advances cultivation, lowers CAST_TICKS by one, then ticks the shield and flight motion. m_8107_
 * ticks the combat brain, and m_6469_ feeds it damage. beginNpcCast and endNpcCast set the
 * countdown that npcCastingTicks reports. Loading restores the profile and ensures it before a
 * weapon may be equipped.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.item.FuchenItem;
import com.example.immortal_cultivation_mod.spell.DielangShield;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class JindanCultivatorEntity extends PathfinderMob implements CultivationNpc {
    /**
     * Synced cultivation state with default 0 from m_8097_. The two accessors below only read or
     * overwrite that entry.
     */
    private static final EntityDataAccessor<Integer> CULTIVATION_STATE =
            SynchedEntityData.m_135353_(JindanCultivatorEntity.class, EntityDataSerializers.f_135028_);

    @Override
    public int npcCultivationState() {
        return f_19804_.m_135370_(CULTIVATION_STATE);
    }

    @Override
    public void setNpcCultivationState(int state) {
        f_19804_.m_135381_(CULTIVATION_STATE, state);
    }
    /**
     * Remaining cast length. beginNpcCast sets it to at least 1, each server-side m_8119_ lowers
     * it by one, and endNpcCast zeroes it at once.
     */
    private static final EntityDataAccessor<Integer> CAST_TICKS =
            SynchedEntityData.m_135353_(JindanCultivatorEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<String> NPC_SKIN =
            SynchedEntityData.m_135353_(JindanCultivatorEntity.class, EntityDataSerializers.f_135030_);
    /**
     * One brain per entity, shared by m_8107_ for ticking, tickNpcFlight for flight motion and
     * m_6469_ for damage records.
     */
    private final NpcCombatBrain combatBrain = new NpcCombatBrain(this);
    public JindanCultivatorEntity(EntityType<? extends JindanCultivatorEntity> type, Level level) {
        super(type, level);
        this.f_21342_ = new NpcMoveControl(this);
        this.f_21364_ = 80;
        this.m_21530_();
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 1500.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22281_, 12.0D)
                .m_22268_(Attributes.f_22277_, 40.0D)
                .m_22268_(Attributes.f_22284_, 14.0D);
    }

    @Override
    protected void m_8099_() {
        // Goals go to f_21345_ with priorities 0, 4, 5, 6 and 7, and NpcHurtByTargetGoal goes to
        // f_21346_ with priority 1. In both sets a lower number wins when goals compete.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(4, new NpcCultivationGoal(this));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.85D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new NpcHurtByTargetGoal(this));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(CAST_TICKS, 0);
        this.f_19804_.m_135372_(NPC_SKIN, "");
        this.f_19804_.m_135372_(CULTIVATION_STATE, 0);
    }


    @Override
    public String npcArchetype() {
        return "jindan";
    }

    @Override
    public String getNpcSkinId() {
        return this.f_19804_.m_135370_(NPC_SKIN);
    }

    @Override
    public void setNpcSkinId(String skinId) {
        // Null is stored as "" because the synced entry is a String, and its m_8097_ default is
        // also "".
        this.f_19804_.m_135381_(NPC_SKIN, skinId == null ? "" : skinId);
    }

    @Override
    public void m_8119_() {
        // On the server, ensure runs before tickCultivation every tick, so the profile exists before
        // cultivation reads it.
        super.m_8119_();
        // Returns right after super.m_8119_ when f_46443_ is set, so profile, cultivation, cast
        // countdown, shield and flight only advance while it is false.
        if (this.m_9236_().f_46443_) {
            return;
        }
        NpcProfile.ensure(this, npcArchetype());
        NpcProfile.tickCultivation(this, npcArchetype());
        // The check stops the decrement at 0, so it never goes negative.
        if (getCastingTicks() > 0) {
            f_19804_.m_135381_(CAST_TICKS, getCastingTicks() - 1);
        }
        if (!this.m_9236_().f_46443_) {
            DielangShield.tick(this);
            this.tickNpcFlight(0.54D);
        }
    }

    private void tickNpcFlight(double speed) {
        combatBrain.tickFlightMotion(speed);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        combatBrain.tick();
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (NpcProfile.handleDebugEditorInteraction(this, player, hand)) {
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        // Opens the interaction unless the player is this mob's m_5448_, or is its m_21188_ and
        // 200 ticks have not yet passed. With m_21213_ = 1000, that player gets FAIL at f_19797_ =
        // 1150 and the interaction again from f_19797_ = 1200, since 1200 <= 1200.
        if (this.m_5448_() != player && (this.m_21188_() != player || this.m_21213_() + 200 <= this.f_19797_)) {
            if (this.m_9236_().f_46443_ == false && player instanceof ServerPlayer serverPlayer) {
                NpcProfile.openInteraction(this, serverPlayer);
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        return InteractionResult.FAIL;
    }

    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        NpcProfile.save(this, compound);
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        NpcProfile.load(this, compound);
        // ensure runs after load, in the same order as in m_8119_, so it checks the restored
        // profile. A combat weapon is equipped only when m_41619_ holds for the m_21205_ stack.
        NpcProfile.ensure(this, npcArchetype());
        if (this.m_21205_().m_41619_()) {
            NpcProfile.equipCombatWeapon(this);
        }
    }


    @Override
    public boolean m_7327_(Entity target) {
        boolean result = super.m_7327_(target);
        // Lingbeng is released only after the inherited attack reports success, only on a living
        // target, and only while this entity has the LINGBENG effect. The inherited result is
        // returned unchanged.
        if (result && target instanceof LivingEntity living && this.m_21023_(ModEffects.LINGBENG.get())) {
            NpcSpellcasting.releaseLingbeng(this, living);
        }
        return result;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage is recorded before super.m_6469_ decides the outcome, so the brain sees the hit
        // even if the inherited method returns false. Amounts of zero or less, and sources that
        // isNonCombatNpcDamage accepts, are not recorded.
        if (!this.m_9236_().f_46443_ && amount > 0.0F && !NpcProfile.isNonCombatNpcDamage(source, this)) {
            combatBrain.recordDamage(source, amount);
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        if (!this.m_9236_().f_46443_) {
            DielangShield.clear(this);
            FuchenItem.clear(this);
        }
        super.m_142687_(reason);
    }

    @Override
    public void beginNpcCast(int ticks) {
        // Math.max(1, ticks) turns a request of 0 or less into a one-tick cast. The 22 particles
        // are sent only from a ServerLevel, 1.2 above the position.
        f_19804_.m_135381_(CAST_TICKS, Math.max(1, ticks));
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123809_, this.m_20185_(), this.m_20186_() + 1.2D, this.m_20189_(), 22, 0.4D, 0.5D, 0.4D, 0.04D);
        }
    }

    @Override
    public void endNpcCast() {
        f_19804_.m_135381_(CAST_TICKS, 0);
    }
    @Override
    public int npcCastingTicks() {
        return getCastingTicks();}

    public int getCastingTicks() {
        return f_19804_.m_135370_(CAST_TICKS);
    }

}
