// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.flag;

/** The features a registry entry needs; the stand-in has every feature on. */
public final class FeatureFlagSet {
}
