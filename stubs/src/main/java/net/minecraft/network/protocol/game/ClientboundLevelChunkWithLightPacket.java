// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** A whole chunk for a client; the stand-in's clients do nothing with it. */
public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyLight, BitSet blockLight) {
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}
