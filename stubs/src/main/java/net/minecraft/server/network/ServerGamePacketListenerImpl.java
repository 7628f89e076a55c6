// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The server's listener of one player's connection. */
public class ServerGamePacketListenerImpl implements PacketListener {
    /** connection */
    public final Connection f_9742_;
    /** player */
    public ServerPlayer f_9743_;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection,
            ServerPlayer player) {
        this.f_9742_ = connection;
        this.f_9743_ = player;
        connection.m_129505_(this);
        player.f_8906_ = this;
    }

    /** send */
    public void m_9829_(Packet<?> packet) {
        f_9742_.m_129512_(packet);
    }


    /** teleport */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        f_9743_.m_6034_(x, y, z);
        f_9743_.m_146922_(yRot);
        f_9743_.m_146926_(xRot);
    }

    /** resetPosition: the stand-in keeps no move baselines */
    public void m_9953_() {
    }
}
