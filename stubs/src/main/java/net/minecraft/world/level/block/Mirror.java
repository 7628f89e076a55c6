// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** getRotation: the turn that mirrors this direction */
    public Rotation m_54846_(Direction direction) {
        boolean flips = this == LEFT_RIGHT && direction.m_122434_() == Direction.Axis.Z
                || this == FRONT_BACK && direction.m_122434_() == Direction.Axis.X;
        return flips ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
