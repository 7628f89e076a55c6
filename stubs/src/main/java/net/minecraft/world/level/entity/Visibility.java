// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.entity;

/** How far a chunk's entities are followed. */
public enum Visibility {
    HIDDEN, TRACKED, TICKING
}
