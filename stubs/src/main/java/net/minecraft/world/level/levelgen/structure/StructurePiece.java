// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.levelgen.structure;

/** A part of a structure, within its box. */
public abstract class StructurePiece {
    private final BoundingBox boundingBox;

    protected StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    /** getBoundingBox */
    public BoundingBox m_73547_() {
        return boundingBox;
    }
}
