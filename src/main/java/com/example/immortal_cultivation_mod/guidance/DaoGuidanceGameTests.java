/*
 * Game tests that drive the guidance system through a fake player and then read back the NBT it
 * leaves in the player's persistent data. Each test builds a fresh player and feeds it
 * discoveries, acknowledgements or observations. It then checks chapter discovery flags, objective
 * indices and completion flags in the saved tag. Together the cases cover the chapter registry,
 * the rule that a reading advances only when its current step is acknowledged, migration of old
 * saves, discoveries shared by one action, and objectives that need several events.
 */
package com.example.immortal_cultivation_mod.guidance;

import com.mojang.authlib.GameProfile;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under this namespace, and with the prefix flag off the template name given on
 * each test is used as written rather than prefixed by the class name.
 */
@GameTestHolder("immortal_cultivation_guidance")
@PrefixGameTestTemplate(false)
public final class DaoGuidanceGameTests {
    /**
     * A random UUID gives each test its own player, so its persistent data and guidance state
     * start empty and no test sees another test's progress.
     */
    private static FakePlayer player(GameTestHelper helper) {
        return new FakePlayer(helper.m_177100_(), new GameProfile(
                UUID.randomUUID(), "guidance-test"));
    }

    /**
     * Reads the guidance tag from persistent data; CompoundTag yields an empty tag for a missing
     * key, so this works before the system has written anything.
     */
    private static CompoundTag state(FakePlayer player) {
        return player.getPersistentData().m_128469_("ImmortalCultivationDaoGuidance");
    }

    /**
     * Missing entries read as 0, which is the index of a chapter with no credited objectives.
     */
    private static int index(FakePlayer player, String chapter) {
        return state(player).m_128469_("ObjectiveIndex").m_128451_(chapter);
    }

    @GameTest(m_177046_ = "fate_test", templateNamespace = "immortal_cultivation_guidance")
    public static void allBranchesRegisteredWithUniqueIds(GameTestHelper helper) {
        // The 18 existing chapters plus the 13 side chapters give the expected 31.
        helper.m_246336_(DaoGuidanceContent.chapters().size() == 31,
                "All 13 side chapters join the existing 18 chapters");
        var ids = new HashSet<String>();
        for (var chapter : DaoGuidanceContent.chapters()) {
            // HashSet.add returns false for a repeated id, and the registry lookup must return
            // this same instance, so a duplicate or shadowed chapter fails here.
            helper.m_246336_(ids.add(chapter.id())
                            && DaoGuidanceContent.chapter(chapter.id()) == chapter,
                    "Unique chapters resolve through the shared content registry");
        }
        // Every chapter in the expansion list must carry the secret flag.
        helper.m_246336_(DaoGuidanceExpansion.chapters().stream()
                        .allMatch(DaoGuidanceContent.Chapter::secret),
                "Side chapters remain hidden until relevant gameplay");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test", templateNamespace = "immortal_cultivation_guidance")
    public static void acknowledgementsCannotSkipGameplayOrLockedReadings(
            GameTestHelper helper) {
        var player = player(helper);
        // A reading id for an undiscovered chapter must be ignored rather than discover it.
        DaoGuidanceSystem.acknowledge(player, "read:weapon_growth:step_1");
        helper.m_246336_(!state(player).m_128469_("Discovered")
                        .m_128471_("weapon_growth"),
                "Forged reading does not discover a locked chapter");

        DaoGuidanceSystem.discover(player, "weapon_growth");
        // Reading ids take the form read:<chapter>:step_<n>, where n is one above the current
        // index: step_1 is accepted at index 0 and moves it to 1.
        DaoGuidanceSystem.acknowledge(player, "read:weapon_growth:step_1");
        helper.m_246336_(index(player, "weapon_growth") == 1,
                "Current reading can be acknowledged");
        // A gameplay observation name is rejected by acknowledge, and step_1 is now stale because
        // the index is already 1, so neither call moves it.
        DaoGuidanceSystem.acknowledge(player, "guide_restriction_added");
        DaoGuidanceSystem.acknowledge(player, "read:weapon_growth:step_1");
        helper.m_246336_(index(player, "weapon_growth") == 1,
                "Gameplay and stale readings cannot be acknowledged");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test", templateNamespace = "immortal_cultivation_guidance")
    public static void earlyCaptureSurvivesLaterReadingAndRepeatedObservation(
            GameTestHelper helper) {
        var player = player(helper);
        // Capture is recorded before the vessel; once the vessel is recorded the chapter sits at
        // index 2, so the earlier capture still counts.
        DaoGuidanceObservations.record(player, "flame_captured");
        DaoGuidanceObservations.record(player, "vessel_obtained");
        helper.m_246336_(index(player, "flame_vessel") == 2,
                "Early real capture remains credited after obtaining the vessel");
        // A second capture leaves the index at 2 because the next step is a reading.
        DaoGuidanceObservations.record(player, "flame_captured");
        helper.m_246336_(index(player, "flame_vessel") == 2,
                "Repeated observation cannot skip the tooltip reading");

        // Step 3 equals index 2 plus one, so this acknowledgement is the one that moves it to 3.
        DaoGuidanceSystem.acknowledge(player, "read:flame_vessel:step_3");
        helper.m_246336_(index(player, "flame_vessel") == 3,
                "Only acknowledgement advances the reading");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test", templateNamespace = "immortal_cultivation_guidance")
    public static void oldSaveIndicesMigrateOnceAndCompletedChaptersStayComplete(
            GameTestHelper helper) {
        var player = player(helper);
        // Builds a save holding only the flags, the indices 2 and 4, and a completed main chapter,
        // as the old layout stored them.
        var old = new CompoundTag();
        old.m_128379_("Initialized", true);
        old.m_128379_("TrackingEnabled", true);
        var indices = new CompoundTag();
        indices.m_128405_("storage_equipment", 2);
        indices.m_128405_("forging", 4);
        old.m_128365_("ObjectiveIndex", indices);
        var complete = new CompoundTag();
        complete.m_128379_("breakthrough", true);
        old.m_128365_("Completed", complete);
        player.getPersistentData().m_128365_("ImmortalCultivationDaoGuidance", old);

        // A call into the system loads the state and migrates it: storage_equipment moves from 2
        // to 3 and forging from 4 to 6.
        DaoGuidanceSystem.discover(player, "hair_styling");
        helper.m_246336_(index(player, "storage_equipment") == 3
                        && index(player, "forging") == 6,
                "Old indices follow their original objectives after inserted lessons");
        // Repeating the call must leave 3 and 6 unchanged.
        DaoGuidanceSystem.discover(player, "hair_styling");
        helper.m_246336_(index(player, "storage_equipment") == 3
                        && index(player, "forging") == 6,
                "Migration never runs twice");
        helper.m_246336_(state(player).m_128469_("Completed")
                        .m_128471_("breakthrough"),
                "Completed main chapters remain complete");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test", templateNamespace = "immortal_cultivation_guidance")
    public static void oneChargeDiscoversBothRelevantBranches(GameTestHelper helper) {
        var player = player(helper);
        // One flame_charged observation must mark both flame_vessel and giant_fireball discovered
        // and credit giant_fireball's first objective.
        DaoGuidanceObservations.record(player, "flame_charged");
        helper.m_246336_(state(player).m_128469_("Discovered")
                        .m_128471_("flame_vessel")
                        && state(player).m_128469_("Discovered")
                        .m_128471_("giant_fireball"),
                "A shared gameplay action discovers every relevant side chapter");
        helper.m_246336_(index(player, "giant_fireball") == 1,
                "Charging credits the genuine action");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test", templateNamespace = "immortal_cultivation_guidance")
    public static void simulationNeedsMultipleEventsAndRewardClaim(
            GameTestHelper helper) {
        var player = player(helper);
        // Start and choice credit the first two objectives, and the third needs three life_event
        // observations, so two events leave the index at 2.
        DaoGuidanceObservations.record(player, "life_started");
        DaoGuidanceObservations.record(player, "life_choice");
        DaoGuidanceObservations.record(player, "life_event");
        DaoGuidanceObservations.record(player, "life_event");
        helper.m_246336_(index(player, "life_simulation") == 2,
                "Two events cannot satisfy the three-event objective");
        DaoGuidanceObservations.record(player, "life_event");
        helper.m_246336_(index(player, "life_simulation") == 3,
                "Three events unlock the reward explanation");
        // Step 4 is acknowledged at index 3, leaving the claim objective, which life_settled does
        // not meet but life_finished does.
        DaoGuidanceSystem.acknowledge(player, "read:life_simulation:step_4");
        DaoGuidanceObservations.record(player, "life_settled");
        helper.m_246336_(!state(player).m_128469_("Completed")
                        .m_128471_("life_simulation"),
                "Settlement alone cannot claim rewards");
        DaoGuidanceObservations.record(player, "life_finished");
        helper.m_246336_(state(player).m_128469_("Completed")
                        .m_128471_("life_simulation"),
                "Actual reward claim completes the lesson");
        helper.m_177412_();
    }
}
