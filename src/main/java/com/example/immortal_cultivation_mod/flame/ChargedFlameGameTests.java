/*
 * Game tests for `ChargedFlameShape`. The first test checks the radius curve and the shell opacity
 * at chosen charge ticks. The second drives `emit` for every special `FlameKind` through a
 * recording `Sink`, varying flying, two detail levels and eleven ages. It checks that every point,
 * size and opacity is finite and in range, that the primitive counts stay within budget, and that
 * each kind's hashed geometry differs from that of every other kind.
 */
package com.example.immortal_cultivation_mod.flame;

import java.util.HashSet;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class ChargedFlameGameTests {

    @GameTest(m_177046_ = "fate_test")
    public static void chargeGrowsThenCompressesAndExposesItsCore(GameTestHelper helper) {
        // A radius of 0.125 at tick 0 gives a diameter of 0.25.
        helper.m_246336_(ChargedFlameShape.radius(0.0F) == 0.125F, "Initial core is 0.25 blocks wide");
        float grown = ChargedFlameShape.radius(70.0F);
        // Tick 70 samples the grown flame and tick 87 the compressed one. A ratio of 0.80 to 0.85
        // means the flame shrank by 15 to 20 percent; for example, a radius of 1.2 must fall to
        // between 0.96 and 1.02.
        float compressed = ChargedFlameShape.radius(87.0F);

        helper.m_246336_(grown * 2.0F >= 2.0F && grown * 2.0F <= 3.0F
                        && compressed / grown >= 0.80D && compressed / grown <= 0.85D,
                "Growth reaches giant size before contracting fifteen to twenty percent");
        // The shell must be fully opaque at tick 86 and below 0.1 at ticks 87 and 89.
        helper.m_246336_(ChargedFlameShape.shell(86.0F) == 1.0F
                        && ChargedFlameShape.shell(87.0F) < 0.1D
                        && ChargedFlameShape.shell(89.0F) < 0.1D,
                "Last three pre-launch ticks expose the core");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void everyChargedFlameHasDistinctFiniteBoundedGeometry(GameTestHelper helper) {
        // Holds the fingerprints of the kinds seen so far. A repeat makes `add` return false and
        // fails the distinctness check.
        HashSet<Long> identities = new HashSet<>();
        for (FlameKind kind : FlameKind.values()) {
            if (!kind.special()) continue;
            long fingerprint = 0L;
            for (boolean flying : new boolean[]{false, true}) {
                for (int detail : new int[]{1, 2}) {
                    // The ages fall on both sides of the 86 to 87 shell change and reach tick 90.
                    for (float age : new float[]{0F, 29F, 30F, 50F, 70F, 74F, 77F, 86F, 87F, 89F, 90F}) {
                        int[] counts = new int[3];
                        // Single-element arrays let the anonymous `Sink` update the counts and the
                        // hash, since it can only capture effectively final locals.
                        long[] hash = new long[]{7L};
                        ChargedFlameShape.Sink sink = new ChargedFlameShape.Sink() {
                            private void point(Vec3 p) {
                                helper.m_246336_(Double.isFinite(p.m_82556_()) && p.m_82553_() < 7.0D,
                                        "Geometry stays finite and local: " + kind);
                                // The 31-based rolling hash depends on order, so the same points
                                // emitted in a different order give a different fingerprint.
                                hash[0] = hash[0] * 31L + p.hashCode();
                            }
                            private void style(float size, float alpha) {
                                helper.m_246336_(Float.isFinite(size) && size > 0.0F && size < 2.0F
                                                && Float.isFinite(alpha) && alpha >= 0.0F && alpha <= 1.0F,
                                        "Valid widths, radii and opacity: " + kind);
                            }
                            @Override public void line(Vec3 a, Vec3 b, float width, int color, float alpha) {
                                point(a); point(b); style(width, alpha); counts[0]++; hash[0] = hash[0] * 31L + color; }
                            @Override public void core(Vec3 p, float radius, int color, float alpha) {
                                point(p); style(radius, alpha); counts[1]++; hash[0] = hash[0] * 31L + color; }
                            @Override public void leaf(Vec3 p, Vec3 direction, float size, int color, float alpha) {
                                // The leaf direction is checked as a point too, but a leaf's
                                // colour is not mixed into the hash.
                                point(p); point(direction); style(size, alpha); counts[2]++; }
                        };
                        ChargedFlameShape.emit(kind, age, 1.0F, flying, detail, sink);
                        // Every pass must emit between 101 and 1299 lines, 2 to 30 cores and at
                        // most 120 leaves.
                        helper.m_246336_(counts[0] > 100 && counts[0] < 1300 && counts[1] >= 2 && counts[1] <= 30
                                        && counts[2] <= 120,
                                "All phases keep their layered geometry within render budgets: " + kind);
                        // Only the grounded detail-2 pass at age 50 sets the fingerprint, so
                        // distinctness is judged on that single frame.
                        if (!flying && age == 50F && detail == 2) fingerprint = hash[0];
                    }
                }
            }
            helper.m_246336_(identities.add(fingerprint), "Each element has a distinct charge presentation: " + kind);
        }
        helper.m_177412_();
    }
}
