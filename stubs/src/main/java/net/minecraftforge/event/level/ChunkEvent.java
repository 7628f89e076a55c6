// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraftforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;

    public ChunkEvent(ChunkAccess chunk, LevelAccessor level) {
        super(level);
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    /** Posted when a chunk is loaded; the stand-in loads none. */
    public static class Load extends ChunkEvent {
        private final boolean newChunk;

        public Load(ChunkAccess chunk, LevelAccessor level) {
            super(chunk, level);
            this.newChunk = false;
        }

        public Load(ChunkAccess chunk, boolean newChunk) {
            super(chunk, chunk.getWorldForge());
            this.newChunk = newChunk;
        }

        /** Whether the chunk was just generated rather than read from the save. */
        public boolean isNewChunk() {
            return newChunk;
        }
    }
}
