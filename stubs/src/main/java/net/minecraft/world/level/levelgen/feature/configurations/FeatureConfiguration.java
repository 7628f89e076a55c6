// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.levelgen.feature.configurations;

/** What a feature is told to place. */
public interface FeatureConfiguration {
}
