// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.world.level.ChunkPos;

/** Which players see which chunks: every player in the level sees every chunk. */
public class ChunkMap {
    private final ServerLevel level;

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** getPlayers */
    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean onlyOnEdge) {
        return level.m_6907_();
    }
}
