/*
 * Created on the server by spawnForbiddenAir, which records the owner's UUID and places the ward
 * at a position. On each server tick after that, the ward finds every living entity within RADIUS
 * of it, skips the owner, and strips away its flight. It saves its owner and its age, so a ward
 * that is reloaded keeps counting toward LIFETIME instead of starting over.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A talisman's ward set on the ground. The forbidden-air ward grounds every flyer but its owner
 * within RADIUS blocks: a flying player stops flying, a gliding mob falls again. It is gone after
 * LIFETIME ticks.
 */
public class TalismanWardEntity extends Entity {
    public static final double RADIUS = 16.0D;
    public static final int LIFETIME = 600;
    private UUID owner;

    public TalismanWardEntity(EntityType<? extends TalismanWardEntity> type, Level level) {
        super(type, level);
    }

    /** Sets a forbidden-air ward of the player at the position. */
    public static TalismanWardEntity spawnForbiddenAir(ServerLevel level, Player owner, Vec3 position) {
        TalismanWardEntity ward = new TalismanWardEntity(ModEntities.TALISMAN_WARD.get(), level);
        ward.owner = owner.m_20148_();
        ward.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        level.m_7967_(ward);
        return ward;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            return;
        }
        // The age counts up across reloads because m_7378_ restores it. When the age reaches
        // LIFETIME, the ward removes itself before it grounds anything on that tick.
        if (f_19797_ >= LIFETIME) {
            m_146870_();
            return;
        }
        // The query box is a cube, and the squared-distance test cuts it down to a sphere. For
        // example, an entity at horizontal offset (12, 12) is about 17 blocks away, so it is
        // skipped.
        for (LivingEntity flyer : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(RADIUS),
                entity -> !entity.m_20148_().equals(owner) && entity.m_20280_(this) <= RADIUS * RADIUS)) {
            // Abilities are re-sent only to players who were actually flying.
            if (flyer instanceof Player player && player.m_150110_().f_35935_) {
                player.m_150110_().f_35935_ = false;
                player.m_6885_();
            }
            flyer.m_20242_(false);
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
        tag.m_128405_("Age", f_19797_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // If the Owner tag is missing, owner stays null and no entity is exempt.
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        f_19797_ = tag.m_128451_("Age");
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
