package com.example.immortal_cultivation_mod.item;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;

import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * Forging heat: the first commit's game tests build a ding over each fire, start batches and
 * reforges for a player and pulse their heat, save and reload the running forge and let the
 * level's tick finish a saved batch.
 */
class ForgingTemperatureTest {
    private static final StandInLauncher HOST = StandInLauncher.start();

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
