/*
 * Whip rope tests cover hanging under gravity, tip lag behind the hand, the stored coil and its
 * release, frame-rate independence, swept contact with thin boxes, and recovery from teleports and
 * stalls. Each test steps WhipRope.advance with an absolute time in seconds, an anchor, a
 * direction and a contact set, then reads nodes 0 to 32 through point. WhipRope.AIR is passed when
 * no contact is wanted, and maximumStretch is the connectivity check after each scenario.
 */
package com.example.immortal_cultivation_mod.physics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class WhipPhysicsGameTests {
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    @GameTest(m_177046_ = "fate_test")
    public static void silkLashSagsAndFollowsMovingHand(GameTestHelper h) {
        // Both spiritSilk scales go through the same checks, and the hang check is relative to
        // rope.length() so it scales with them.
        for (double scale : new double[] {0.80, 0.82}) {
            WhipRope rope = WhipRope.spiritSilk(scale);
            Vec3 anchor = new Vec3(0.0, 10.0, 0.0);
            for (int tick = 0; tick <= 360; ++tick)
                rope.advance(tick / 120.0, anchor, UP, WhipRope.AIR);
            h.m_246336_(rope.point(32).f_82480_ < anchor.f_82480_ - rope.length() * 0.60,
                "Held silk hangs under gravity without an attack animation");

            Vec3 tip = rope.point(32);
            rope.advance(361.0 / 120.0, anchor.m_82520_(0.30, 0.0, 0.0), UP, WhipRope.AIR);
            // Node 0 is the handle, which must take nearly the full 0.30 move in one 1/120 s step
            // while node 32 moves less than 0.15.
            h.m_246336_(rope.point(0).f_82479_ > 0.29,
                "Silk tip lags behind hand motion instead of following a rigid coil");
            h.m_246336_(Math.abs(rope.point(32).f_82479_ - tip.f_82479_) < 0.15,
                "Silk tip lags behind hand motion instead of following a rigid coil");
            // Ticks 2 to 120 continue from 361/120 up to 4.0 s with the hand held still, letting
            // the rope settle before stretch is measured.
            for (int tick = 2; tick <= 120; ++tick)
                rope.advance(3.0 + tick / 120.0, anchor.m_82520_(0.30, 0.0, 0.0), UP, WhipRope.AIR);
            h.m_246336_(rope.maximumStretch() < 0.08,
                "Silk stays connected after the hand moves: " + rope.maximumStretch());
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void heldCoilReleasesAndReturns(GameTestHelper h) {
        // deployment is checked as a curve over its first argument: 0 at 0, above 0.4 by 0.06,
        // exactly 1 at 0.30, near 0.5 at 0.85, and 0 again at 1.05 and 10; a second argument of
        // 0.7 is returned unchanged at 0.
        h.m_246336_(WhipHeldPose.deployment(10.0, 0.0) == 0.0,
            "Unused whip is stored in the hand");
        h.m_246336_(WhipHeldPose.deployment(0.0, 0.0) == 0.0
                && WhipHeldPose.deployment(0.06, 0.0) > 0.4,
            "A strike smoothly releases the coil");
        h.m_246336_(WhipHeldPose.deployment(0.30, 0.0) == 1.0,
            "The striking lash is fully physical");
        h.m_246336_(WhipHeldPose.deployment(0.85, 0.0) > 0.4
                && WhipHeldPose.deployment(0.85, 0.0) < 0.6,
            "The lash gathers gradually after the swing");
        h.m_246336_(WhipHeldPose.deployment(1.05, 0.0) == 0.0,
            "Return ends in a supported coil");
        h.m_246336_(WhipHeldPose.deployment(0.0, 0.7) == 0.7,
            "Repeated attacks do not snap back to the stored pose");

        ArrayList<Vec3> points = new ArrayList<>();
        // Lays 129 points on a circle of radius 0.35 around y = 10, two full turns (4π over 128
        // steps), with z growing 0.001 per point, 0.128 overall.
        for (int i = 0; i <= 128; ++i) {
            double angle = i * Math.PI * 4.0 / 128.0;
            points.add(new Vec3(0.35 * Math.cos(angle),
                10.0 + 0.35 * Math.sin(angle), i * 0.001));
        }
        Vec3[] coil = WhipHeldPose.coil(points);
        WhipRope rope = new WhipRope();
        rope.hold(0.0, coil);
        // Shifting the whole coil by (2, 1, -3) between two hold calls must leave both point and
        // predictedPoint equal to the shifted coil, so the move stores no velocity.
        Vec3 shift = new Vec3(2.0, 1.0, -3.0);
        for (int i = 0; i < coil.length; ++i) coil[i] = coil[i].m_82549_(shift);
        rope.hold(0.05, coil);
        for (int i = 0; i < coil.length; ++i) {
            h.m_246336_(rope.point(i).equals(coil[i]),
                "Every coil segment follows the hand while stored");
            h.m_246336_(rope.predictedPoint(i).equals(coil[i]),
                "Idle movement does not store lash velocity");
        }

        Vec3 anchor = coil[0];
        Vec3 direction = coil[1].m_82546_(anchor).m_82541_();
        for (int tick = 1; tick <= 120; ++tick)
            rope.advance(0.05 + tick / 120.0, anchor, direction, WhipRope.AIR);
        h.m_246336_(rope.point(32).m_82554_(coil[32]) > 0.5,
            "Released coil responds to gravity and tension");
        h.m_246336_(rope.maximumStretch() < 0.08,
            "Releasing a tightly stored coil stays stable");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void gravityAndTension(GameTestHelper h) {
        WhipRope rope = new WhipRope();
        Vec3 anchor = new Vec3(0.0, 10.0, 0.0);
        rope.reset(0.0, anchor, UP);
        for (int tick = 1; tick <= 360; ++tick) rope.advance(tick / 120.0, anchor, UP, WhipRope.AIR);
        h.m_246336_(rope.point(32).f_82480_ < anchor.f_82480_ - 3.0, "The unsupported lash falls under gravity");
        h.m_246336_(rope.point(0).m_82554_(anchor) < 1.0e-8, "Handle socket stays pinned");
        h.m_246336_(rope.maximumStretch() < 0.08, "The lash resists stretching: "
            + rope.maximumStretch());
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void tipLagsBehindHandle(GameTestHelper h) {
        WhipRope rope = new WhipRope();
        Vec3 anchor = new Vec3(0.0, 10.0, 0.0);
        rope.reset(0.0, anchor, UP);
        for (int tick = 1; tick <= 240; ++tick) rope.advance(tick / 120.0, anchor, UP, WhipRope.AIR);
        Vec3 tip = rope.point(32);
        rope.advance(241.0 / 120.0, anchor.m_82520_(0.30, 0.0, 0.0), UP, WhipRope.AIR);
        h.m_246336_(rope.point(0).f_82479_ > 0.29, "Handle follows the player's motion immediately");
        h.m_246336_(Math.abs(rope.point(32).f_82479_ - tip.f_82479_) < 0.15,
            "Tip keeps momentum instead of translating rigidly");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void frameRateDoesNotChangePhysics(GameTestHelper h) {
        // All three rates end at time 3.0, so tips within 0.20 of each other show the result
        // depends on elapsed time and not on the number of calls.
        WhipRope a = run(20);
        WhipRope b = run(60);
        WhipRope c = run(144);
        h.m_246336_(a.point(32).m_82554_(b.point(32)) < 0.20
                && a.point(32).m_82554_(c.point(32)) < 0.20,
            "20/60/144 FPS follow the same fixed-step physics: "
                + a.point(32).m_82554_(c.point(32)));
        h.m_177412_();
    }

    private static WhipRope run(int fps) {
        WhipRope rope = new WhipRope();
        rope.reset(0.0, new Vec3(0.0, 10.0, 0.0), UP);
        for (int frame = 1; frame <= fps * 3; ++frame) {
            double time = frame / (double) fps;
            // The hand sways as 0.35·sin(3t) in x; at 20 fps that is 60 calls spaced 0.05 s apart.
            rope.advance(time,
                new Vec3(0.35 * Math.sin(time * 3.0), 10.0, 0.0), UP, WhipRope.AIR);
        }
        return rope;
    }

    @GameTest(m_177046_ = "fate_test")
    public static void sweptWhipCannotSkipThinWalls(GameTestHelper h) {
        WhipContacts contact = new WhipContacts(List.of(
            new AABB(0.95, 0.0, -1.0, 1.0, 3.0, 1.0)));
        // The wall is 0.05 thick, from x 0.95 to 1.0, and the segment sweeps 3 blocks past it; the
        // accepted window of 0.920 to 0.931 brackets 0.95 − 0.02 = 0.93, the wall face minus the
        // last argument.
        Vec3 hit = contact.project(new Vec3(0.0, 1.0, 0.0), new Vec3(3.0, 1.0, 0.0), 0.02);
        h.m_246336_(hit.f_82479_ < 0.931 && hit.f_82479_ > 0.920,
            "A fast segment is stopped at a thin wall: " + hit);

        WhipContacts floor = new WhipContacts(List.of(
            new AABB(-10.0, -1.0, -10.0, 10.0, 0.0, 10.0)));
        WhipRope rope = new WhipRope();
        Vec3 anchor = new Vec3(0.0, 1.5, 0.0);
        rope.reset(0.0, anchor, UP);
        for (int tick = 1; tick <= 360; ++tick) rope.advance(tick / 120.0, anchor, UP, floor);
        // Node 0 is pinned at height 1.5 above the floor top at y 0. From node 2 onward, each node
        // must sit no more than 0.001 below its own radius.
        for (int i = 2; i <= 32; ++i) {
            h.m_246336_(rope.point(i).f_82480_ >= rope.radius(i) - 0.001,
                "Lash rests on the floor at node " + i);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void teleportAndPauseStayStable(GameTestHelper h) {
        WhipRope rope = new WhipRope();
        rope.reset(0.0, new Vec3(0.0, 1.0, 0.0), UP);
        Vec3 anchor = new Vec3(10000.0, 80.0, -12000.0);
        // Moving from (0, 1, 0) to a point thousands of blocks away in one 0.05 s step must re-lay
        // the rope there, with every node ending within 4.601 of the new anchor.
        rope.advance(0.05, anchor, UP, WhipRope.AIR);
        h.m_246336_(rope.point(0).equals(anchor), "Teleport reanchors the whip");
        for (int i = 0; i <= 32; ++i)
            h.m_246336_(rope.point(i).m_82554_(anchor) <= 4.601, "No rope stretches across the world");

        Vec3 tip = rope.point(32);
        // Repeating time 0.05 must leave node 32 identical, and the 4.95 s gap up to time 5.0 must
        // reset the rope to under 0.001 stretch.
        rope.advance(0.05, anchor, UP, WhipRope.AIR);
        h.m_246336_(tip.equals(rope.point(32)), "Paused rendering advances no physics");
        rope.advance(5.0, anchor, UP, WhipRope.AIR);
        h.m_246336_(rope.maximumStretch() < 0.001,
            "Long render stalls reset instead of exploding");
        h.m_177412_();
    }
}
