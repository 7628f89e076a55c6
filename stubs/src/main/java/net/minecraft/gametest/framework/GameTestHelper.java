// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * What a game test runs with. The stand-in places no structure: the test runs in the level as it
 * is, and a failed assertion throws.
 */
public class GameTestHelper {
    private final ServerLevel level;
    private boolean succeeded;

    public GameTestHelper(ServerLevel level) {
        this.level = level;
    }

    /** getLevel */
    public ServerLevel m_177100_() {
        return level;
    }

    /** absolutePos: the stand-in's test structure stands at the origin. */
    public BlockPos m_177449_(BlockPos relative) {
        return relative;
    }

    /** assertTrue */
    public void m_246336_(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /** succeed */
    public void m_177412_() {
        succeeded = true;
    }

    public boolean hasSucceeded() {
        return succeeded;
    }
}
