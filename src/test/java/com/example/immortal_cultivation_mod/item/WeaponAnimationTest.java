package com.example.immortal_cultivation_mod.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * The combat and weapon-skill player animations through the first commit's game tests, run in the
 * booted mod's level through the stand-in's GameTestHelper: the packaged clips load, play, hold or
 * end, mirror, and the combat layers keep to their own layers on the player's animation stack.
 */
class WeaponAnimationTest {
    /** A game test; these throw what reading a clip can throw. */
    private interface AnimationGameTest {
        void run(GameTestHelper helper) throws Exception;
    }

    private static void runAll(List<AnimationGameTest> tests) throws Exception {
        StandInLauncher host = StandInLauncher.start();
        for (AnimationGameTest test : tests) {
            GameTestHelper helper = new GameTestHelper(host.server.m_129783_());
            test.run(helper);
            assertTrue(helper.hasSucceeded());
        }
    }

    @Test
    void combatLayersAttachOnceDetachTheirOwnAndLetANewSwingOutliveALateGuardRelease() throws Exception {
        runAll(List.of(
                WeaponAnimationGameTests::animationLayersRecoverAcrossPlayerReplacement,
                WeaponAnimationGameTests::lateGuardReleaseDoesNotCancelNewAttack));
    }

    @Test
    void combatClipsLoadMoveTheArmAndEndWhileGuardsHoldCrossed() throws Exception {
        runAll(List.of(
                WeaponAnimationGameTests::combatPlaybackLoadsMovesAndReleases,
                WeaponAnimationGameTests::dualBlockBladesCrossInFrontAndHold));
    }

    @Test
    void weaponSkillClipsMoveTheWholeBodyFinishAndMirror() throws Exception {
        runAll(List.of(
                WeaponAnimationGameTests::skillClipsDecodeAnimateFullBodyAndFinish,
                WeaponAnimationGameTests::skillMirroringSwapsPlayerArms));
    }
}
