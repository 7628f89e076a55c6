// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** A structure's pieces. */
public record PiecesContainer(List<StructurePiece> pieces) {
    public boolean isEmpty() {
        return pieces.isEmpty();
    }

    /** The box around every piece. */
    public BoundingBox calculateBoundingBox() {
        BoundingBox first = pieces.get(0).m_73547_();
        BoundingBox box = new BoundingBox(first.m_162395_(), first.m_162396_(), first.m_162398_(),
                first.m_162399_(), first.m_162400_(), first.m_162401_());
        pieces.forEach(piece -> box.encapsulate(piece.m_73547_()));
        return box;
    }
}
