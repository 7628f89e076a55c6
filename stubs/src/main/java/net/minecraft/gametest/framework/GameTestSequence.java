// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

/**
 * A game test's steps in order, each run with the level's tick once its wait since the step
 * before is over; steps without a wait run in the same tick as the one before.
 */
public class GameTestSequence {
    private final GameTestHelper helper;
    private final ServerLevel level;
    private final List<Step> steps = new ArrayList<>();
    private long lastTick;

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
        this.level = helper.m_177100_();
        this.lastTick = level.m_46467_();
        level.scheduleTask(0L, this::tick);
    }

    /** thenIdle */
    public GameTestSequence m_177544_(int ticks) {
        return m_177546_(ticks, () -> { });
    }

    /** thenWaitUntil: the check is tried each tick until it passes */
    public GameTestSequence m_177552_(Runnable check) {
        steps.add(new Step(0, check, true));
        return this;
    }

    /** thenExecute */
    public GameTestSequence m_177562_(Runnable task) {
        return m_177546_(0, task);
    }

    /** thenExecuteAfter */
    public GameTestSequence m_177546_(int ticks, Runnable task) {
        steps.add(new Step(ticks, task, false));
        return this;
    }

    /** thenSucceed */
    public void m_177543_() {
        m_177562_(helper::m_177412_);
    }

    private void tick() {
        long now = level.m_46467_();
        while (!steps.isEmpty() && now >= lastTick + steps.get(0).delay()) {
            Step step = steps.get(0);
            try {
                step.task().run();
            } catch (GameTestAssertException notYet) {
                if (step.retry()) break;
                throw notYet;
            }
            steps.remove(0);
            lastTick = now;
        }
        if (!steps.isEmpty()) {
            level.scheduleTask(1L, this::tick);
        }
    }

    private record Step(int delay, Runnable task, boolean retry) {
    }
}
