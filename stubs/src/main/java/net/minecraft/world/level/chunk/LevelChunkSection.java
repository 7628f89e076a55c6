// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A view of 16 by 16 by 16 of the level's blocks. */
public class LevelChunkSection {
    private final Level level;
    private final BlockPos origin;

    LevelChunkSection(Level level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    /** getBlockState */
    public BlockState m_62982_(int x, int y, int z) {
        return level.m_8055_(origin.m_7918_(x, y, z));
    }

    /** hasOnlyAir */
    public boolean m_188008_() {
        return !m_63002_(state -> !state.m_60795_());
    }

    /** maybeHas */
    public boolean m_63002_(Predicate<BlockState> predicate) {
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    if (predicate.test(m_62982_(x, y, z))) return true;
                }
            }
        }
        return false;
    }
}
