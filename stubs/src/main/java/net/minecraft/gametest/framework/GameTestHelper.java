// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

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

    public ServerLevel getLevel() {
        return m_177100_();
    }

    /** absolutePos: the stand-in's test structure stands at the origin. */
    public BlockPos m_177449_(BlockPos relative) {
        return relative;
    }

    /** absoluteVec */
    public net.minecraft.world.phys.Vec3 m_177227_(net.minecraft.world.phys.Vec3 relative) {
        return relative;
    }

    public BlockPos absolutePos(BlockPos relative) {
        return m_177449_(relative);
    }

    /** setBlock */
    public void m_177245_(BlockPos relative, Block block) {
        m_177252_(relative, block.m_49966_());
    }

    /** setBlock */
    public void m_177107_(int x, int y, int z, Block block) {
        m_177245_(new BlockPos(x, y, z), block);
    }

    /** setBlock: callers write this name for the state form too */
    public void m_177245_(BlockPos relative, BlockState state) {
        m_177252_(relative, state);
    }

    /** setBlock */
    public void m_177252_(BlockPos relative, BlockState state) {
        level.m_7731_(m_177449_(relative), state, 3);
    }

    /** getBlockState */
    public net.minecraft.world.level.block.state.BlockState m_177232_(BlockPos relative) {
        return level.m_8055_(m_177449_(relative));
    }

    /** spawnWithNoFreeWill: a mob without AI, standing at the middle of the block */
    public <E extends net.minecraft.world.entity.Mob> E m_177176_(net.minecraft.world.entity.EntityType<E> type, BlockPos relative) {
        E mob = type.m_20615_(level);
        BlockPos pos = m_177449_(relative);
        mob.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        mob.m_21557_(true);
        level.m_7967_(mob);
        return mob;
    }

    /** spawn: the entity standing at the middle of the block */
    public <E extends net.minecraft.world.entity.Entity> E m_177329_(net.minecraft.world.entity.EntityType<E> type, BlockPos relative) {
        E entity = type.m_20615_(level);
        BlockPos pos = m_177449_(relative);
        entity.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        level.m_7967_(entity);
        return entity;
    }

    /** runAfterDelay: runs with the level's tick that many ticks on */
    public void m_177306_(long delay, Runnable task) {
        level.scheduleTask(delay, task);
    }

    public void runAfterDelay(long delay, Runnable task) {
        m_177306_(delay, task);
    }

    /** succeedWhen: tries the check with each tick of the level until it holds, then succeeds */
    public void m_177361_(Runnable criterion) {
        level.scheduleTask(0L, () -> {
            try {
                criterion.run();
                m_177412_();
            } catch (GameTestAssertException notYet) {
                m_177361_(criterion);
            }
        });
    }

    /** onEachTick: runs the task with each tick of the level while the test has not succeeded */
    public void m_177423_(Runnable task) {
        level.scheduleTask(0L, () -> {
            if (!succeeded) {
                task.run();
                m_177423_(task);
            }
        });
    }

    /** startSequence */
    public GameTestSequence m_177425_() {
        return new GameTestSequence(this);
    }

    /** assertTrue */
    public void m_246336_(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void assertTrue(boolean condition, String message) {
        m_246336_(condition, message);
    }

    /** succeed */
    public void m_177412_() {
        succeeded = true;
    }

    public void succeed() {
        m_177412_();
    }

    public boolean hasSucceeded() {
        return succeeded;
    }
}
