/*
 * Checks the cultivation stage table through its static lookups, and the luck clamp on the default
 * attachment record. The half step is pinned at 160,000 Qi, which is twice the late Foundation
 * stage's 80,000. It shares that stage's realm index and level definition, but normal progression
 * skips it. allLevels must start at mortal and give strictly rising stage indices.
 */
package com.example.immortal_cultivation_mod.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CultivationLevelsTest {
    private static final String LATE_FOUNDATION = "筑基后期";
    private static final String HALF_STEP = "半步金丹";
    private static final String EARLY_CORE = "金丹前期";

    @Test
    void halfStepSitsBetweenFoundationAndGoldenCoreAndTheNormalOrderSkipsIt() {
        assertEquals(160_000L, CultivationLevels.getTotalQiNeeded(HALF_STEP));
        assertEquals(2 * CultivationLevels.getTotalQiNeeded(LATE_FOUNDATION),
                CultivationLevels.getTotalQiNeeded(HALF_STEP));
        assertEquals(EARLY_CORE, CultivationLevels.getNextStage(LATE_FOUNDATION));
        // Both late Foundation and the half step advance to early Core, so getNextStage never
        // lands on the half step even though allLevels lists it between them.
        assertEquals(EARLY_CORE, CultivationLevels.getNextStage(HALF_STEP));
        assertEquals(2, CultivationLevels.getRealmIndex(HALF_STEP));
        assertFalse(CultivationLevels.isMortal(HALF_STEP));
        assertEquals(CultivationLevels.getLevelDef(LATE_FOUNDATION), CultivationLevels.getLevelDef(HALF_STEP));

        List<String> levels = CultivationLevels.allLevels();
        assertEquals(CultivationLevels.MORTAL, levels.get(0));
        assertTrue(levels.indexOf(LATE_FOUNDATION) < levels.indexOf(HALF_STEP)
                && levels.indexOf(HALF_STEP) < levels.indexOf(EARLY_CORE));
        for (int i = 1; i < levels.size(); i++) {
            assertTrue(CultivationLevels.getStageIndex(levels.get(i - 1))
                    < CultivationLevels.getStageIndex(levels.get(i)));
        }
        String last = levels.get(levels.size() - 1);
        // The last stage has no successor, so getNextStage returns the stage itself instead of
        // wrapping or returning null.
        assertEquals(last, CultivationLevels.getNextStage(last));
        // An unknown stage name counts as mortal rather than throwing.
        assertTrue(CultivationLevels.isMortal("no such stage"));
    }

    @Test
    void luckStaysWithinZeroToHundred() {
        var data = ModAttachments.CultivationData.createDefault();
        // Values outside 0..100 clamp to the nearer bound: 120 reads back as 100 and -1 as 0.
        assertEquals(100, data.withLuck(120).luck());
        assertEquals(0, data.withLuck(-1).luck());
    }
}
