/*
 * Builds WhipRope directly with two sets of constructor values, a long light lash and a short
 * weighted chain, and steps it 120 times per second using absolute times. Each test checks that
 * the free end hangs, that segment stretch stays small, and that a small hand move leaves node 32
 * lagging behind.
 */
package com.example.immortal_cultivation_mod.physics;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class HigherWeaponPhysicsGameTests {
    @GameTest(m_177046_ = "fate_test")
    public static void silkWhipKeepsLengthAndRespondsToHand(GameTestHelper helper) {
        WhipRope rope = new WhipRope(2.2, 0.024, 0.0096, 1.99, 1.90, 5.0);
        Vec3 anchor = new Vec3(0.0, 10.0, 0.0);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        rope.reset(0.0, anchor, up);
        // tick / 120.0 is an absolute time in seconds, so 360 ticks let the rope settle for 3
        // seconds with the anchor fixed.
        for (int tick = 1; tick <= 360; ++tick) rope.advance(tick / 120.0, anchor, up, WhipRope.AIR);
        helper.m_246336_(rope.point(32).f_82480_ < anchor.f_82480_ - 1.4, "Silk lash falls under gravity");
        helper.m_246336_(rope.maximumStretch() < 0.1, "Silk lash cannot stretch into disconnected pieces");

        Vec3 before = rope.point(32);
        // The anchor moves 0.1 in x within one 1/120 s step, and the tip at node 32 must move less
        // than 0.08 of that.
        rope.advance(361.0 / 120.0, anchor.m_82520_(0.1, 0.0, 0.0), up, WhipRope.AIR);
        helper.m_246336_(Math.abs(rope.point(32).f_82479_ - before.f_82479_) < 0.08,
            "Tip lags behind the hand instead of moving rigidly");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void soulHookUsesWeightedChain(GameTestHelper helper) {
        WhipRope rope = new WhipRope(0.55, 0.036, 0.056, 1.70, 1.40, 0.12);
        Vec3 anchor = new Vec3(0.0, 10.0, 0.0);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        rope.reset(0.0, anchor, up);
        for (int tick = 1; tick <= 480; ++tick) rope.advance(tick / 120.0, anchor, up, WhipRope.AIR);
        helper.m_246336_(rope.point(32).f_82480_ < anchor.f_82480_ - 0.30, "Heavy hook hangs below its chain socket");
        helper.m_246336_(rope.maximumStretch() < 0.12, "Metal links retain their connected length");

        Vec3 before = rope.point(32);
        rope.advance(481.0 / 120.0, anchor.m_82520_(0.08, 0.0, 0.0), up, WhipRope.AIR);
        helper.m_246336_(Math.abs(rope.point(32).f_82479_ - before.f_82479_) < 0.06,
            "Heavy hook keeps inertia when the hand moves");

        // Jumping from time 481/120 (about 4.008) to 5.0, and 30 blocks in x, must re-pin node 0
        // onto the new anchor within 1e-8.
        rope.advance(5.0, anchor.m_82520_(30.0, 0.0, 0.0), up, WhipRope.AIR);
        helper.m_246336_(rope.point(0).m_82554_(anchor.m_82520_(30.0, 0.0, 0.0)) < 1.0e-8,
            "Teleport resets chain without an explosive impulse");
        helper.m_177412_();
    }
}
