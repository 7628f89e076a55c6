// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.levelgen.placement;

/** A configured feature with where it is placed; the stand-in loads none. */
public final class PlacedFeature {
    private PlacedFeature() {
    }
}
