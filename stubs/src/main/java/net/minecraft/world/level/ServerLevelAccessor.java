// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level;

/** A level a server writes to, or a part of one. */
public interface ServerLevelAccessor extends LevelAccessor {
}
