package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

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

    /** A game test method; some declare the reflection they use. */
    public interface Method {
        void accept(GameTestHelper helper) throws Exception;
    }

    /**
     * Runs game tests as their runner does: each in a fresh level of its own, ticked as the server
     * ticks its levels, between the level tick events, until it succeeds.
     */
    public static void run(Method... tests) {
        run(() -> new ServerLevel(StandInLauncher.start().server, Level.f_46428_), tests);
    }

    /** The same in the levels given, such as the server's own overworld. */
    public static void run(Supplier<ServerLevel> levels, Method... tests) {
        for (Method test : tests) {
            ServerLevel level = levels.get();
            GameTestHelper helper = new GameTestHelper(level);
            try {
                test.accept(helper);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            for (int tick = 0; tick < 300 && !helper.hasSucceeded(); tick++) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
                level.m_8793_(() -> true);
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
            }
            assertTrue(helper.hasSucceeded());
        }
    }
}
