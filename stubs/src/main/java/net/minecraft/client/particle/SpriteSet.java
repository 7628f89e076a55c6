// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.particle;

/** The sprites of a particle type, from its particles/ file. */
public interface SpriteSet {
}
