/*
 * LanternSwing is advanced with an absolute time, the hanging anchor and right and forward axes,
 * and it exposes roll and pitch angles. One test checks the swing caused by a moving anchor and
 * its decay; the other checks that a repeated time and a large jump cause no kick.
 */
package com.example.immortal_cultivation_mod.physics;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class LanternSwingGameTests {
    private static final Vec3 RIGHT = new Vec3(1.0, 0.0, 0.0);
    private static final Vec3 FORWARD = new Vec3(0.0, 0.0, 1.0);

    @GameTest(m_177046_ = "fate_test")
    public static void movementSwingsThenSettles(GameTestHelper h) {
        LanternSwing swing = new LanternSwing();
        double maximum = 0.0;
        for (int tick = 0; tick <= 120; ++tick) {
            double time = tick / 120.0;
            // The anchor sways sideways as 0.4·sin(2πt), one full cycle over ticks 0 to 120, so
            // the peak roll must exceed 1 but stay within 32.
            Vec3 anchor = new Vec3(Math.sin(time * Math.PI * 2.0) * 0.4, 2.0, 0.0);
            swing.advance(time, anchor, RIGHT, FORWARD);
            maximum = Math.max(maximum, Math.abs(swing.roll()));
        }
        h.m_246336_(maximum > 1.0 && maximum <= 32.0,
            "Acceleration produces a bounded physical swing");
        // Four more seconds with the anchor fixed at (0, 2, 0) must damp both angles below 0.1.
        for (int tick = 121; tick <= 600; ++tick)
            swing.advance(tick / 120.0, new Vec3(0.0, 2.0, 0.0), RIGHT, FORWARD);
        h.m_246336_(Math.abs(swing.roll()) < 0.1 && Math.abs(swing.pitch()) < 0.1,
            "A stationary hand settles without idle wobble");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void pauseAndTeleportDoNotKickLantern(GameTestHelper h) {
        LanternSwing swing = new LanternSwing();
        swing.advance(0.0, Vec3.f_82478_, RIGHT, FORWARD);
        swing.advance(0.05, new Vec3(0.3, 0.0, 0.0), RIGHT, FORWARD);
        double roll = swing.roll();
        swing.advance(0.05, new Vec3(0.3, 0.0, 0.0), RIGHT, FORWARD);
        h.m_246336_(swing.roll() == roll, "Paused renders do not advance physics");

        // A 100-block jump within 0.05 s must zero both angles exactly instead of swinging from
        // the jump.
        swing.advance(0.10, new Vec3(100.0, 70.0, 0.0), RIGHT, FORWARD);
        h.m_246336_(swing.roll() == 0.0 && swing.pitch() == 0.0,
            "Teleport resets instead of whipping the lantern around");
        h.m_177412_();
    }
}
