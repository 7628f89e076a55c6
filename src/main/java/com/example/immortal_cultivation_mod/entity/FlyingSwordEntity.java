package com.example.immortal_cultivation_mod.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A flying sword its owner rides. It floats without gravity where it was called, and it is put
 * away at its first tick without a rider. It keeps its own ground state, which is what tells
 * whether its rider flies. Steering it comes with the sword-riding art; until then it carries its
 * rider where it stands.
 */
public class FlyingSwordEntity extends Entity {
    private UUID owner;

    public FlyingSwordEntity(EntityType<? extends FlyingSwordEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    /** The owner's sword, at the position given. */
    public FlyingSwordEntity(Level level, Player owner, Vec3 position) {
        this(ModEntities.FLYING_SWORD.get(), level);
        this.owner = owner.m_20148_();
        m_146884_(position);
    }

    @Override
    protected void m_8097_() {
    }

    /** A sword nobody rides any more is put away. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_ && m_20197_().isEmpty()) {
            m_146870_();
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
