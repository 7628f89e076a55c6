/*
 * Game tests for the geometry and timing helpers in CombatImpactShapes, both run on the fate_test
 * template. The first test builds an impact basis from five attack directions, one of them
 * containing NaN. It then checks the axes, a ring of shockwave points and a point behind the
 * target. The second test checks the stage delay order, that a stage is cut off before it starts,
 * and the seeded variation value. Each check hands the helper a condition and a failure message.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class CombatImpactGameTests {
    @GameTest(m_177046_ = "fate_test")
    public static void impactRemainsAtContactAndEnergyTravelsBehindTarget(GameTestHelper helper) {
        // The origin is non-integer so the math is checked away from block-aligned coordinates.
        Vec3 origin = new Vec3(230.3, 80.7, -145.2);
        for (Vec3 incoming : new Vec3[] {
                Vec3.f_82478_,
                new Vec3(0.0, 1.0, 0.0),
                new Vec3(0.0, -1.0, 0.0),
                new Vec3(1.0, 0.4, -0.8),
                new Vec3(Double.NaN, 0.0, 0.0)
        }) {
            // The basis must hold even for degenerate input. Forward must be finite, all three
            // axes must be unit length within 1e-8, and right must be perpendicular to up.
            CombatImpactShapes.Basis basis = CombatImpactShapes.basis(incoming);
            helper.m_246336_(
                    CombatImpactShapes.finite(basis.forward())
                            && Math.abs(basis.forward().m_82553_() - 1.0) < 1.0E-8
                            && Math.abs(basis.right().m_82553_() - 1.0) < 1.0E-8
                            && Math.abs(basis.up().m_82553_() - 1.0) < 1.0E-8
                            && Math.abs(basis.right().m_82526_(basis.up())) < 1.0E-8,
                    "Zero, vertical and diagonal attacks have stable orthonormal impact planes");

            // 32 samples at pi/16 steps cover one full turn. Each point must lie exactly 3 from
            // origin and have no component along forward, which keeps the ring in the plane across
            // the attack.
            for (int i = 0; i < 32; i++) {
                Vec3 point = CombatImpactShapes.ringPoint(origin, basis, 3.0, i * Math.PI / 16.0);
                helper.m_246336_(Math.abs(point.m_82554_(origin) - 3.0) < 1.0E-8
                                && Math.abs(point.m_82546_(origin).m_82526_(basis.forward())) < 1.0E-8,
                        "Shockwave stays centered at confirmed contact in the attack plane");
            }

            // Both offsets run along forward, so the displacement projected on forward must equal
            // 0.7 + 1.2 = 1.9.
            Vec3 behind = CombatImpactShapes.behind(origin, basis, 0.7, 1.2).m_82546_(origin);
            helper.m_246336_(Math.abs(behind.m_82526_(basis.forward()) - 1.9) < 1.0E-8,
                    "Directional burst passes behind target along incoming attack trajectory");
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void massiveImpactStagesWaitForFlashThenShockwave(GameTestHelper helper) {
        CombatImpactShapes.Stage[] stages = CombatImpactShapes.Stage.values();
        double previous = -1.0;
        // At intensity 1.0, stages in enum order must have strictly rising delays. Starting
        // previous at -1 lets the first stage have a delay of 0.
        for (CombatImpactShapes.Stage stage : stages) {
            double delay = CombatImpactShapes.delay(stage, 1.0F);
            helper.m_246336_(delay > previous,
                    "Massive flash, shock, cracks, debris, dust and falling energy are staged");
            if (stage != CombatImpactShapes.Stage.FLASH) {
                // Sampling 0.01 before a later stage's delay must give a negative elapsed time, so
                // the stage is not yet drawn.
                helper.m_246336_(CombatImpactShapes.elapsed(stage, 1.0F, delay - 0.01) < 0.0,
                        "Future stage cannot render before its scheduled tick");
            }
            previous = delay;
        }

        // Delay is in ticks: 1.0 tick is 0.05 s at 20 ticks per second. At intensity 0.6 the
        // shockwave delay drops to 0.
        helper.m_246336_(CombatImpactShapes.delay(CombatImpactShapes.Stage.SHOCKWAVE, 1.0F) == 1.0,
                "Massive shockwave waits exactly 0.05 seconds after impact point");
        helper.m_246336_(CombatImpactShapes.delay(CombatImpactShapes.Stage.SHOCKWAVE, 0.6F) == 0.0,
                "Regular heavy hit responds immediately");

        // variation must give the same value for the same arguments, change when the second
        // argument changes, and stay within 0 to 1.
        double first = CombatImpactShapes.variation(123, 4);
        helper.m_246336_(first == CombatImpactShapes.variation(123, 4)
                        && first != CombatImpactShapes.variation(123, 5)
                        && first >= 0.0 && first <= 1.0,
                "Seeded cracks and debris cannot jitter between rendered frames");
        helper.m_177412_();
    }
}
