/*
 * Drives dao guidance through the shared host: it ticks the server, uses items, acknowledges
 * readings and presses the guidance key, then reads the player's guidance compound. The state sits
 * under ImmortalCultivationDaoGuidance in the player's persistent data, split into Observed
 * counts, ObjectiveIndex per chapter and Completed flags. Every test uses the same host player, so
 * each one first removes that compound. The last test hands the other rules to the game tests
 * through run.
 */
package com.example.immortal_cultivation_mod.guidance;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static com.example.immortal_cultivation_mod.KeyPresses.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.PillData;
import com.example.immortal_cultivation_mod.client.CultivationKeys;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * Dao guidance through the host: the player's ticks see what it carries, eating a pill and its
 * effect are recorded by alchemy, and the chapter moves on between its readings; the first
 * commit's game tests check the chapters, the readings, the migration and the side chapters.
 */
class DaoGuidanceTest {
    /**
     * One host for the whole class, so all tests share its server and player.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    /**
     * Each pass makes one m_5705_ call on the server with a condition that always holds.
     */
    private static void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) HOST.server.m_5705_(() -> true);
    }

    private static CompoundTag state(ServerPlayer player) {
        return player.getPersistentData().m_128469_("ImmortalCultivationDaoGuidance");
    }

    @Test
    void carryingAndEatingAPillMovesTheAlchemyChapterOnBetweenItsReadings() {
        ServerPlayer player = HOST.player;
        // Drops any guidance state left by an earlier test on the shared player.
        player.getPersistentData().m_128473_("ImmortalCultivationDaoGuidance");
        player.m_6034_(8200.5D, 80.0D, 0.5D);
        AlchemyChemistry.Formula huichun = AlchemyChemistry.formula("huichun");
        // The pill is brewed from exactly the formula's required inputs, so it is a regular
        // huichun pill.
        ItemStack pills = PillData.create(AlchemyChemistry.brew(huichun, huichun.required()));
        player.m_21008_(InteractionHand.MAIN_HAND, pills);
        // 21 ticks are enough for the tick to record the pill in the main hand as
        // guide_pill_obtained.
        tick(21);
        assertTrue(state(player).m_128469_("Observed").m_128451_("guide_pill_obtained") > 0, "the tick saw the pill carried");
        assertEquals(0, state(player).m_128469_("ObjectiveIndex").m_128451_("alchemy"), "the first step is a reading");

        DaoGuidanceSystem.acknowledge(player, "read:alchemy:step_1");
        // Acknowledging step_1 moves past the reading and also past the pill step already
        // observed, so the index lands on 2, the next reading, not on 1.
        assertEquals(2, state(player).m_128469_("ObjectiveIndex").m_128451_("alchemy"),
                "past the reading and the pill already carried, up to the next reading");
        // Eating the pill and ticking twice records one use and a positive effect count; the
        // chapter still waits on its reading.
        player.f_8941_.m_6261_(player, player.m_284548_(), pills, InteractionHand.MAIN_HAND);
        tick(2);
        assertEquals(1, state(player).m_128469_("Observed").m_128451_("guide_pill_used"));
        assertTrue(state(player).m_128469_("Observed").m_128451_("guide_pill_effect") > 0, "the healing dose ticked");
        assertFalse(state(player).m_128469_("Completed").m_128471_("alchemy"), "a reading is still due");

        DaoGuidanceSystem.acknowledge(player, "read:alchemy:step_3");
        // Only the acknowledgement of step_3 marks the alchemy chapter complete.
        assertTrue(state(player).m_128469_("Completed").m_128471_("alchemy"));
    }

    @Test
    void theGuidanceKeyPassesTheCurrentReadingAndNotTheGameplayAfterIt() {
        ServerPlayer player = HOST.player;
        player.getPersistentData().m_128473_("ImmortalCultivationDaoGuidance");
        press(CultivationKeys.READ_GUIDANCE);
        // The first key press passes the opening reading of thought_control, moving the index from
        // 0 to 1.
        assertEquals(1, state(player).m_128469_("ObjectiveIndex").m_128451_("thought_control"),
                "past its reading, at the Thoughts under pressure");
        press(CultivationKeys.READ_GUIDANCE);
        // A second press leaves the index at 1, because step 1 is gameplay and the key only passes
        // readings.
        assertEquals(1, state(player).m_128469_("ObjectiveIndex").m_128451_("thought_control"));
    }

    @Test
    void chaptersReadingsMigrationAndSideChaptersFollowTheirGameTests() {
        run(DaoGuidanceGameTests::allBranchesRegisteredWithUniqueIds,
                DaoGuidanceGameTests::acknowledgementsCannotSkipGameplayOrLockedReadings,
                DaoGuidanceGameTests::earlyCaptureSurvivesLaterReadingAndRepeatedObservation,
                DaoGuidanceGameTests::oldSaveIndicesMigrateOnceAndCompletedChaptersStayComplete,
                DaoGuidanceGameTests::oneChargeDiscoversBothRelevantBranches,
                DaoGuidanceGameTests::simulationNeedsMultipleEventsAndRewardClaim);
    }
}
