package com.example.immortal_cultivation_mod.flame;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;

import org.junit.jupiter.api.Test;

/**
 * The shape of a charged flame: the first commit's game tests check the charge's growth,
 * contraction and bounded geometry (the impact's shape runs with the vessel's shots).
 */
class ChargedFlameTest {
    @Test
    void theChargeGrowsContractsAndStaysBoundedForEveryFlame() {
        run(ChargedFlameGameTests::chargeGrowsThenCompressesAndExposesItsCore,
                ChargedFlameGameTests::everyChargedFlameHasDistinctFiniteBoundedGeometry);
    }
}
