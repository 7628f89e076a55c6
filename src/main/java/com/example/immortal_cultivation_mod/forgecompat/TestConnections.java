/*
 * Builds an in-memory netty channel around a serverbound Connection for a ServerPlayer, so server
 * code can run against a connection without a socket.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class TestConnections {
    public static EmbeddedChannel channel(ServerPlayer player) {
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The Connection is the channel's only handler.
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelHandler[]{connection});
        // Attaches a game listener to the connection that drops every outgoing packet
        new ServerGamePacketListenerImpl(player.f_8924_, connection, player) {
            @Override
            public void m_9829_(Packet<?> packet) {
            }
        };
        // Only the channel is returned; the listener instance is not kept in a local.
        return channel;
    }
}
