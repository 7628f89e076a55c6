// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** Tells clients of a new entity; the stand-in has no clients to send it to. */
public final class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;

    public ClientboundAddEntityPacket(Entity entity) {
        this.id = entity.m_19879_();
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}
