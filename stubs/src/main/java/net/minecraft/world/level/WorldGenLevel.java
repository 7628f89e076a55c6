// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/** What world generation writes to: the server's level, or the chunks around one in generation. */
public interface WorldGenLevel extends ServerLevelAccessor {
    /** getSeed */
    long m_7328_();

    /** getLevel: the server's level this writes to */
    ServerLevel m_6018_();

    /** getMaxBuildHeight */
    int m_151558_();

    /** hasChunkAt */
    boolean m_46805_(BlockPos pos);

    /** getHeight */
    int m_6924_(Heightmap.Types type, int x, int z);
}
