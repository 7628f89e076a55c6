// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** A server player no client stands behind: its connection leads nowhere, and what is sent to it is dropped. */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.m_7654_(), level, profile);
        new ServerGamePacketListenerImpl(level.m_7654_(), new Connection(PacketFlow.CLIENTBOUND), this) {
            @Override
            public void m_9829_(Packet<?> packet) {
            }
        };
    }
}
