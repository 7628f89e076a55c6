package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.SpellEmitterPresets;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Where an ice impact shows: the clients that track it spawn the ice's particles round it (the
 * ice1 and ice2 emitters), and it is gone after 30 ticks. It has no body and nothing to save.
 */
public class IceFxAnchorEntity extends Entity {
    private static final int LIFETIME = 30;

    public IceFxAnchorEntity(EntityType<? extends IceFxAnchorEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            SpellEmitterPresets.emit(m_9236_(), "ice1", m_20182_(), f_19797_ - 1, 1.0F);
            SpellEmitterPresets.emit(m_9236_(), "ice2", m_20182_(), f_19797_ - 1, 1.0F);
        } else if (f_19797_ >= LIFETIME) {
            m_146870_();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
