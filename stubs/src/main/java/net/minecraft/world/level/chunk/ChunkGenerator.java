// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.chunk;

/** Makes a level's terrain; the stand-in generates none. */
public abstract class ChunkGenerator {
}
