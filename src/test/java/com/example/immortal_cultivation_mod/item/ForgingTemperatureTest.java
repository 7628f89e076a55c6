package com.example.immortal_cultivation_mod.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * Forging heat: the first commit's game tests build a ding over each fire, start batches and
 * reforges for a player and pulse their heat, save and reload the running forge and let the
 * level's tick finish a saved batch.
 */
class ForgingTemperatureTest {
    private static final StandInLauncher HOST = StandInLauncher.start();

    /**
     * Runs game tests as their runner does: each in a fresh level of its own, ticked as the server
     * ticks its levels, between the level tick events, until it succeeds.
     */
    @SafeVarargs
    private static void run(Consumer<GameTestHelper>... tests) {
        for (Consumer<GameTestHelper> test : tests) {
            ServerLevel level = new ServerLevel(HOST.server, Level.f_46428_);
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

    @Test
    void recipesKeepTheirRealmHeatAndMoldsRecordIt() {
        run(ForgingTemperatureGameTests::nativeWeaponRecipesAndSlipsUseOriginalRealmHeat,
                ForgingTemperatureGameTests::mortalWeaponsPillsAndAccessoriesKeepTheirRecipeHeat,
                ForgingTemperatureGameTests::actualMoldsRewardRealmHeatAndPenalizeMortalHeat);
    }

    @Test
    void eachFireHeatsTheDingWithinItsRangeAndCost() {
        run(ForgingTemperatureGameTests::trueFireReachesHigherTargetsWhileQiRefiningFiresStopBelowFoundation);
    }

    @Test
    void aReforgeAimsAtItsWeaponsOwnHeat() {
        run(ForgingTemperatureGameTests::shardReforgeUsesSerializedNativeWeaponDespiteRestrictionRank);
    }

    @Test
    void aSavedRunningBatchKeepsItsTargetToTheEnd() {
        run(ForgingTemperatureGameTests::alreadyRunningForgeKeepsSavedTargetThroughCompletion);
    }
}
