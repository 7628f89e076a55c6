// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.levelgen.structure.pools;

/** A pool of structure pieces for jigsaw structures. */
public class StructureTemplatePool {
    /** How a piece sits on the ground: following the terrain or rigid. */
    public enum Projection {
        TERRAIN_MATCHING, RIGID
    }
}
