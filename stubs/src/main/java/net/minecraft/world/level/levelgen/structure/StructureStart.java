// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

/** One structure in the world: its pieces, kept in the chunk where it starts. */
public final class StructureStart {
    private final PiecesContainer pieces;
    private final ChunkPos chunkPos;
    private BoundingBox box;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieces) {
        this.pieces = pieces;
        this.chunkPos = chunkPos;
    }

    /** getChunkPos: the chunk it starts in */
    public ChunkPos m_163625_() {
        return chunkPos;
    }

    /** getBoundingBox: the box around all its pieces */
    public BoundingBox m_73601_() {
        if (box == null) {
            box = pieces.calculateBoundingBox();
        }
        return box;
    }

    /** isValid: it has pieces */
    public boolean m_73603_() {
        return !pieces.isEmpty();
    }
}
