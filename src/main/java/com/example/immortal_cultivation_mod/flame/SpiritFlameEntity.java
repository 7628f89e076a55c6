/*
 * Defines a flame entity whose FlameKind is kept as a synced string id under KIND, set by spawn or
 * restored from the "FlameKind" tag entry, and read back through kind(). spawn checks the kind and
 * the position before adding the entity to the level. m_6096_ hands capture to
 * FlameVesselItem.capture when the player holds a vessel, and several other overrides return fixed
 * values or ignore their arguments.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.entity.ModEntities;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class SpiritFlameEntity extends Entity {
    /**
     * The id string, not the enum, is what gets synced and saved; kind() turns it back into a
     * FlameKind with FlameKind.fromId.
     */
    private static final EntityDataAccessor<String> KIND =
            SynchedEntityData.m_135353_(SpiritFlameEntity.class, EntityDataSerializers.f_135030_);

    public SpiritFlameEntity(EntityType<? extends SpiritFlameEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
        f_19794_ = true;
    }

    public FlameKind kind() {
        return FlameKind.fromId(f_19804_.m_135370_(KIND));
    }

    public void setKind(FlameKind kind) {
        f_19804_.m_135381_(KIND, kind.id());
    }

    /**
     * Returns null instead of throwing in these cases: a null or non-special kind, any non-finite
     * coordinate such as x = NaN or y = Infinity, either level check on the block position made
     * from it failing, or m_7967_ rejecting the entity. Every caller must check for null.
     */
    public static SpiritFlameEntity spawn(ServerLevel level, Vec3 position, FlameKind kind) {
        if (kind == null || !kind.special() || !Double.isFinite(position.f_82479_)
                || !Double.isFinite(position.f_82480_) || !Double.isFinite(position.f_82481_)
                || !level.m_46739_(BlockPos.m_274446_(position))
                || !level.m_6857_().m_61937_(BlockPos.m_274446_(position))) {
            return null;
        }
        SpiritFlameEntity flame = new SpiritFlameEntity(ModEntities.SPIRIT_FLAME.get(), level);
        // The kind is set before m_7967_, so the entity enters the level already carrying it.
        flame.setKind(kind);
        flame.m_146884_(position);
        return level.m_7967_(flame) ? flame : null;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20256_(Vec3.f_82478_);
        m_20095_();
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!(player.m_21120_(hand).m_41720_() instanceof FlameVesselItem)) {
            return InteractionResult.PASS;
        }
        // When f_46443_ is set, vessel use reports SUCCESS without capturing; capture itself runs
        // only on the other branch.
        if (player.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // Only a ServerPlayer can capture. CONSUME means capture returned true, and anything else
        // gives FAIL.
        return player instanceof ServerPlayer serverPlayer
                && FlameVesselItem.capture(serverPlayer, player.m_21120_(hand), this)
                        ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return true;
    }

    @Override
    public void m_5997_(double x, double y, double z) {
    }

    @Override
    protected void m_8097_() {
        // This is the value before setKind is called, so a flame built with the constructor alone
        // reports CRIMSON.
        f_19804_.m_135372_(KIND, FlameKind.CRIMSON.id());
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128359_("FlameKind", kind().id());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        FlameKind saved = FlameKind.fromId(tag.m_128461_("FlameKind"));
        // A non-special saved kind falls back to CRIMSON, matching spawn, which never places a
        // non-special kind.
        setKind(saved.special() ? saved : FlameKind.CRIMSON);
    }
}
