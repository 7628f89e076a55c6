// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity;

/** A player's left or right arm. */
public enum HumanoidArm {
    LEFT, RIGHT
}
