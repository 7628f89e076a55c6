// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Moves a mob toward where it wants to go; the stand-in has no movement. */
public class MoveControl {
    /** mob */
    protected final Mob f_24974_;

    public MoveControl(Mob mob) {
        this.f_24974_ = mob;
    }
}
