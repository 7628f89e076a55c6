package com.example.immortal_cultivation_mod.physics;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * The held weapons' motion (whip lash, weighted chain, swinging lantern) through the first commit's
 * game tests, run in the booted mod's level through the stand-in's GameTestHelper. They need no
 * world: each drives the mod's own simulation and checks what it does.
 */
class WeaponMotionTest {
    private static ServerLevel overworld() {
        return StandInLauncher.start().server.m_129783_();
    }

    @Test
    void whipLashFallsFollowsTheHandCollidesAndStaysStable() {
        run(WeaponMotionTest::overworld,
                WhipPhysicsGameTests::silkLashSagsAndFollowsMovingHand,
                WhipPhysicsGameTests::heldCoilReleasesAndReturns,
                WhipPhysicsGameTests::gravityAndTension,
                WhipPhysicsGameTests::tipLagsBehindHandle,
                WhipPhysicsGameTests::frameRateDoesNotChangePhysics,
                WhipPhysicsGameTests::sweptWhipCannotSkipThinWalls,
                WhipPhysicsGameTests::teleportAndPauseStayStable);
    }

    @Test
    void silkWhipAndWeightedHookChainKeepTheirLengthAndInertia() {
        run(WeaponMotionTest::overworld,
                HigherWeaponPhysicsGameTests::silkWhipKeepsLengthAndRespondsToHand,
                HigherWeaponPhysicsGameTests::soulHookUsesWeightedChain);
    }

    @Test
    void lanternSwingsWithTheHandSettlesAndIgnoresPausesAndTeleports() {
        run(WeaponMotionTest::overworld,
                LanternSwingGameTests::movementSwingsThenSettles,
                LanternSwingGameTests::pauseAndTeleportDoNotKickLantern);
    }
}
