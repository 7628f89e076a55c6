/*
 * Exercises one CombatFeedbackTiming instance, whose cooldown and impulse state persist between
 * calls until clear, plus its static distance and decay helpers.
 */
package com.example.immortal_cultivation_mod.combat;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class CombatFeedbackTimingGameTests {
    /**
     * The first trigger at tick 10 is accepted and each trigger from 11 to 25 is refused. value
     * must be 0 from tick 17, so the impulse ends within 7 ticks while new triggers stay blocked
     * for 16; clear then resets both so a trigger at tick 0 works again.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void rapidHitsCannotSustainCameraShake(GameTestHelper helper) {
        CombatFeedbackTiming timing = new CombatFeedbackTiming();
        helper.m_246336_(timing.value(0L, 0.0D) == 0.0F, "Fresh world has no camera impulse");
        helper.m_246336_(timing.trigger(10L), "First hit starts feedback");
        for (int tick = 11; tick < 26; tick++) {
            helper.m_246336_(!timing.trigger(tick), "Rapid hits must not extend the original impulse");
            if (tick >= 17) helper.m_246336_(timing.value(tick, 0.5D) == 0.0F,
                    "Mandatory quiet interval after hit");
        }
        helper.m_246336_(timing.trigger(26L), "Later distinct impact can be felt");
        timing.clear();
        helper.m_246336_(timing.value(0L, 0.0D) == 0.0F && timing.trigger(0L),
                "World change clears cooldown and previous shake");
        helper.m_246336_(CombatFeedbackTiming.distanceWeight(50.0D, 24.0D) == 0.0F,
                "Distant impacts cannot shake camera");
        helper.m_246336_(CombatFeedbackTiming.decay(Double.NaN, 7.0D) == 0.0F,
                "Invalid timing cannot enter camera transforms");
        helper.m_177412_();
    }
}
