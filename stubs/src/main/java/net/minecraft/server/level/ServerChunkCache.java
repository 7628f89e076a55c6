// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** The level's chunks, all loaded. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    /** chunkMap */
    public final ChunkMap f_8325_;

    ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.f_8325_ = new ChunkMap(level);
    }

    /** getChunkNow */
    public LevelChunk m_7131_(int x, int z) {
        return level.m_6325_(x, z);
    }

    private final net.minecraft.world.level.chunk.ChunkGenerator generator = new net.minecraft.world.level.chunk.ChunkGenerator() {
    };

    /** getGenerator: one that generates nothing, as the stand-in generates no world */
    public net.minecraft.world.level.chunk.ChunkGenerator m_8481_() {
        return generator;
    }

    /** getLightEngine */
    public LevelLightEngine m_7827_() {
        return lightEngine;
    }
}
