// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.levelgen;

/** The heights of a level's columns, kept by kind. */
public final class Heightmap {
    private Heightmap() {
    }

    /** The kinds of height; the stand-in keeps one for all, the highest block that is not air. */
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE
    }
}
