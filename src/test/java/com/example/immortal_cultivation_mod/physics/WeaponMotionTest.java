package com.example.immortal_cultivation_mod.physics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * The held weapons' motion (whip lash, weighted chain, swinging lantern) through the first commit's
 * game tests, run in the booted mod's level through the stand-in's GameTestHelper. They need no
 * world: each drives the mod's own simulation and checks what it does.
 */
class WeaponMotionTest {
    private static void runAll(List<Consumer<GameTestHelper>> tests) {
        StandInLauncher host = StandInLauncher.start();
        for (Consumer<GameTestHelper> test : tests) {
            GameTestHelper helper = new GameTestHelper(host.server.m_129783_());
            test.accept(helper);
            assertTrue(helper.hasSucceeded());
        }
    }

    @Test
    void whipLashFallsFollowsTheHandCollidesAndStaysStable() {
        runAll(List.<Consumer<GameTestHelper>>of(
                WhipPhysicsGameTests::silkLashSagsAndFollowsMovingHand,
                WhipPhysicsGameTests::heldCoilReleasesAndReturns,
                WhipPhysicsGameTests::gravityAndTension,
                WhipPhysicsGameTests::tipLagsBehindHandle,
                WhipPhysicsGameTests::frameRateDoesNotChangePhysics,
                WhipPhysicsGameTests::sweptWhipCannotSkipThinWalls,
                WhipPhysicsGameTests::teleportAndPauseStayStable));
    }

    @Test
    void silkWhipAndWeightedHookChainKeepTheirLengthAndInertia() {
        runAll(List.<Consumer<GameTestHelper>>of(
                HigherWeaponPhysicsGameTests::silkWhipKeepsLengthAndRespondsToHand,
                HigherWeaponPhysicsGameTests::soulHookUsesWeightedChain));
    }

    @Test
    void lanternSwingsWithTheHandSettlesAndIgnoresPausesAndTeleports() {
        runAll(List.<Consumer<GameTestHelper>>of(
                LanternSwingGameTests::movementSwingsThenSettles,
                LanternSwingGameTests::pauseAndTeleportDoNotKickLantern));
    }
}
