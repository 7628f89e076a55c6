package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.StandInLauncher;

/** How the tests run the first commit's game tests on the started host. */
public final class GameTestRuns {
    private GameTestRuns() {
    }

    /**
     * Runs game tests as their runner does: each in a fresh level of its own, ticked as the server
     * ticks its levels, between the level tick events, until it succeeds.
     */
    @SafeVarargs
    public static void run(Consumer<GameTestHelper>... tests) {
        run(() -> new ServerLevel(StandInLauncher.start().server, Level.f_46428_), tests);
    }

    /** The same in the levels given, such as the server's own overworld. */
    @SafeVarargs
    public static void run(Supplier<ServerLevel> levels, Consumer<GameTestHelper>... tests) {
        for (Consumer<GameTestHelper> test : tests) {
            ServerLevel level = levels.get();
            GameTestHelper helper = new GameTestHelper(level);
            test.accept(helper);
            for (int tick = 0; tick < 100 && !helper.hasSucceeded(); tick++) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
                level.m_8793_(() -> true);
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
            }
            assertTrue(helper.hasSucceeded());
        }
    }
}
