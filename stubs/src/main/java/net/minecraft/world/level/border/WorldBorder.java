// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** The world border, 29999984 blocks out from the centre. */
public class WorldBorder {
    private static final double SIZE = 2.9999984E7D;

    /** isWithinBounds */
    public boolean m_61937_(BlockPos pos) {
        return Math.abs(pos.m_123341_() + 0.5D) < SIZE && Math.abs(pos.m_123343_() + 0.5D) < SIZE;
    }
}
