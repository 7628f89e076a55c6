/*
 * Wraps each payload in a PayloadChannel message and sends it on that channel, either to one
 * player from the server or to the server from the client.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.server.level.ServerPlayer;

/**
 * Sends payloads on the mod's channel.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadChannel.CHANNEL.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                new PayloadChannel.Message(payload));
    }

    public static void sendToServer(CustomPacketPayload payload) {
        PayloadChannel.CHANNEL.sendToServer(new PayloadChannel.Message(payload));
    }
}
