/*
 * Game tests, all run in the "fate_test" template, that check spell visuals and projectile
 * lifetimes. The shape tests pass Sink callbacks to the shape emitters and assert on each emitted
 * segment, patch or mote. The callbacks also collect counts, extents or a hash into one-element
 * arrays, which lets anonymous classes and lambdas update them. Those totals are checked after
 * emission. The lifetime tests preset a projectile's age, then schedule their assertions a few
 * ticks later. Every test that passes ends with the helper's success call.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.entity.LightBeamProjectileEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.SpellProjectileLifetime;
import com.example.immortal_cultivation_mod.entity.WindBladeProjectileEntity;
import com.example.immortal_cultivation_mod.network.SpellRibbonPayload;

import io.netty.buffer.Unpooled;

import java.util.HashSet;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under the mod namespace, and the template name is used as written rather than
 * prefixed with the class name.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class SpellRibbonGameTests {
    @GameTest(m_177046_ = "fate_test")
    public static void meditationStaysCompactAcrossLongSessions(GameTestHelper h) {
        // The ages cover the start, the 119/120 boundary and a very long session, so the shape has
        // to stay bounded however long meditation lasts.
        for (double age : new double[]{0.0D, 16.0D, 32.0D, 119.0D, 120.0D, 72000.0D}) {
            final int[] count = {0};
            MeditationVfxShapes.emit(age, new SpellRibbonShapes.Sink() {
                @Override public void segment(net.minecraft.world.phys.Vec3 start, net.minecraft.world.phys.Vec3 end,
                                              double width, float opacity) {
                    // Every ribbon endpoint must be finite and lie within 2.6 of the origin,
                    // keeping the effect around the seated body.
                    h.m_246336_(Double.isFinite(start.m_82556_()) && Double.isFinite(end.m_82556_())
                            && start.m_82553_() < 2.6D && end.m_82553_() < 2.6D,
                            "Meditation energy escaped its seated volume");
                    h.m_246336_(width > 0.0D && width < 0.10D && Float.isFinite(opacity)
                            && opacity >= 0.0F && opacity <= 1.0F, "Invalid meditation ribbon");
                    count[0]++;
                }

                @Override public void mote(net.minecraft.world.phys.Vec3 center, double radius, int color, float opacity) {
                    h.m_246336_(center.m_82553_() < 2.6D && radius > 0.0D && radius < 0.10D
                            && opacity >= 0.0F && opacity <= 1.0F, "Invalid meditation mote");
                }
            }, 28);
            // Between 101 and 399 segments are allowed at each age; too few or too many fails the
            // budget.
            h.m_246336_(count[0] > 100 && count[0] < 400,
                    "Meditation exceeds its geometry budget");
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test", m_177042_ = 20)
    public static void missedSpellProjectileExpiresThroughTickEvent(GameTestHelper h) {
        WindBladeProjectileEntity projectile = new WindBladeProjectileEntity(
                ModEntities.WIND_BLADE_PROJECTILE.get(), h.m_177100_());
        // The blade is placed twelve blocks up in the test's relative coordinates so there is
        // nothing for it to hit.
        projectile.m_146884_(h.m_177227_(new net.minecraft.world.phys.Vec3(1.0D, 12.0D, 1.0D)));
        projectile.m_20242_(true);
        // The age counter starts at 199, so the blade has to expire on its own within the four
        // ticks the test waits before checking that it was removed.
        projectile.f_19797_ = 199;
        h.m_177100_().m_7967_(projectile);

        h.m_177306_(4L, () -> {
            h.m_246336_(projectile.m_213877_(), "Missed wind blade must expire without hitting anything");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "fate_test", m_177042_ = 20)
    public static void waitingOrbDeadlineSurvivesReload(GameTestHelper h) {
        LightBeamProjectileEntity original = new LightBeamProjectileEntity(
                ModEntities.LIGHT_BEAM_PROJECTILE.get(), h.m_177100_());
        original.f_19797_ = 599;
        // At age 599 the orb must not yet have expired, and it is saved in this state.
        h.m_246336_(!SpellProjectileLifetime.expire(original), "Orb expired early");
        CompoundTag saved = original.m_20240_(new CompoundTag());

        LightBeamProjectileEntity reloaded = new LightBeamProjectileEntity(
                ModEntities.LIGHT_BEAM_PROJECTILE.get(), h.m_177100_());
        // The reloaded copy is never added to the level, so the later check passes only if the
        // saved data carries the deadline and loading does not restart the lifetime.
        reloaded.m_20258_(saved);
        h.m_177306_(3L, () -> {
            h.m_246336_(SpellProjectileLifetime.expire(reloaded), "Reload reset the waiting orb lifetime");
            // A lifetime limit of 0 is expected for a vanilla arrow, meaning the lifetime rules
            // leave it alone.
            h.m_246336_(SpellProjectileLifetime.maximumTicks(
                    new net.minecraft.world.entity.projectile.Arrow(net.minecraft.world.entity.EntityType.f_20548_, h.m_177100_())) == 0,
                    "Vanilla arrows must keep their own lifecycle");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "fate_test")
    public static void lightBallIsRoundAndWindImpactEnds(GameTestHelper h) {
        final int[] faces = {0};
        final int[] lateWind = {0};
        final double[] extents = {0.0D, 0.0D, 0.0D};
        SpellRibbonShapes.emit("light_beam_attack", 16.0D, new SpellRibbonShapes.Sink() {
            @Override public void segment(net.minecraft.world.phys.Vec3 start, net.minecraft.world.phys.Vec3 end,
                                          double width, float opacity) {
                // Every segment must stay inside radius 0.60, so nothing may reach out like a
                // beam.
                h.m_246336_(start.m_82553_() < 0.60D && end.m_82553_() < 0.60D,
                        "Light Ball still contains a beam");
            }

            @Override public void patch(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b,
                                        net.minecraft.world.phys.Vec3 c, net.minecraft.world.phys.Vec3 d,
                                        int color, float opacity) {
                for (net.minecraft.world.phys.Vec3 p : java.util.List.of(a, b, c, d)) {
                    // Tracks the largest absolute coordinate on each axis; for a sphere the three
                    // come out nearly equal.
                    extents[0] = Math.max(extents[0], Math.abs(p.f_82479_));
                    extents[1] = Math.max(extents[1], Math.abs(p.f_82480_));
                    extents[2] = Math.max(extents[2], Math.abs(p.f_82481_));
                }
                faces[0]++;
            }
        }, 24);
        // At least 100 patches are needed, with the x, y and z extents within 0.02 of each other.
        h.m_246336_(faces[0] >= 100 && Math.abs(extents[0] - extents[1]) < 0.02D
                && Math.abs(extents[1] - extents[2]) < 0.02D, "Light Ball needs a spherical surface");

        // The lambda sink counts only segments. At time 60 the wind impact must emit none, which
        // shows it has ended rather than looped.
        SpellRibbonShapes.emit("tianfeng_zhui", 60.0D,
                (start, end, width, opacity) -> lateWind[0]++, 24);
        h.m_246336_(lateWind[0] == 0,
                "Wind impact must finish rather than repeat while fall damage is tracked");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void allRequestedSpellsHaveDistinctBoundedAnimatedPaths(GameTestHelper h) {
        // The list must hold exactly 30 ids, and each one must be registered as a gameplay spell.
        h.m_246336_(SpellRibbonShapes.SPELLS.size() == 30, "All thirty requested spell IDs are covered");
        HashSet<Long> signatures = new HashSet<>();
        for (String id : SpellRibbonShapes.SPELLS) {
            h.m_246336_(com.example.immortal_cultivation_mod.spell.ModSpells.get(id) != null,
                    "Unknown gameplay spell: " + id);
            long first = signature(h, id, 3.0D);
            long later = signature(h, id, 9.0D);
            // Signatures at times 3 and 9 must differ, which shows the path moves. The time-3
            // signature must also be unique across spells, so no two spells draw the same path.
            h.m_246336_(first != later, "No animation in " + id);
            h.m_246336_(signatures.add(first), "Duplicate spell silhouette: " + id);
        }
        h.m_177412_();
    }

    /**
     * Builds an order-sensitive hash of all segment endpoints. It starts at 7 and, for each point,
     * multiplies by 31 and adds the point's hashCode. While doing so it asserts that every point
     * is finite, every point stays within 35 of the origin, every width lies in (0, 1) and every
     * opacity lies in [0, 1].
     */
    private static long signature(GameTestHelper h, String id, double time) {
        final long[] hash = {7L};
        final int[] segments = {0};
        SpellRibbonShapes.emit(id, time, (start, end, width, opacity) -> {
            h.m_246336_(Double.isFinite(start.m_82556_()) && Double.isFinite(end.m_82556_()),
                    "Nonfinite path: " + id);
            h.m_246336_(start.m_82553_() < 35.0D && end.m_82553_() < 35.0D
                    && width > 0.0D && width < 1.0D, "Unbounded geometry: " + id);
            h.m_246336_(opacity >= 0.0F && opacity <= 1.0F, "Invalid opacity: " + id);
            hash[0] = hash[0] * 31L + start.hashCode();
            hash[0] = hash[0] * 31L + end.hashCode();
            segments[0]++;
        }, 24);
        // Between 13 and 999 segments are required per spell at the given time.
        h.m_246336_(segments[0] > 12 && segments[0] < 1000,
                "Missing/excessive geometry: " + id);
        return hash[0];
    }

    @GameTest(m_177046_ = "fate_test")
    public static void visualPacketRetainsDimensionAnchorAndShieldRadius(GameTestHelper h) {
        SpellRibbonPayload original = new SpellRibbonPayload(
                h.m_177100_().m_46472_().m_135782_(), "yuangang_hujie",
                new net.minecraft.world.phys.Vec3(12.0D, 64.0D, -8.0D),
                new net.minecraft.world.phys.Vec3(0.0D, 0.0D, 1.0D), 42, 10, 7.5F);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // Encodes the payload and decodes it from the same buffer; record equality then
            // compares every field, including the dimension key, anchor and radius.
            SpellRibbonPayload.CODEC.encode(buffer, original);
            h.m_246336_(original.equals(SpellRibbonPayload.CODEC.decode(buffer)),
                    "Visual payload round trip lost anchor, duration or scale");
        } finally {
            // Released in finally, so the pooled Netty buffer is freed even when the assertion or
            // the codec throws.
            buffer.release();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void detailedSpellSurfacesAndSparksStayFinite(GameTestHelper h) {
        // Every spell is sampled at time 23. Patch corners and spark centres must be finite and
        // within 40 of the origin, and spark radii must lie in (0, 2).
        for (String id : SpellRibbonShapes.SPELLS) {
            final int[] surfaces = {0};
            SpellRibbonShapes.emit(id, 23.0D, new SpellRibbonShapes.Sink() {
                @Override public void segment(net.minecraft.world.phys.Vec3 start,
                                              net.minecraft.world.phys.Vec3 end,
                                              double width, float opacity) {}

                @Override public void patch(net.minecraft.world.phys.Vec3 a,
                                            net.minecraft.world.phys.Vec3 b,
                                            net.minecraft.world.phys.Vec3 c,
                                            net.minecraft.world.phys.Vec3 d,
                                            int color, float opacity) {
                    for (net.minecraft.world.phys.Vec3 p : java.util.List.of(a, b, c, d)) {
                        h.m_246336_(Double.isFinite(p.m_82556_()) && p.m_82553_() < 40.0D,
                                "Invalid surface in " + id);
                    }
                    h.m_246336_(Float.isFinite(opacity) && opacity >= 0.0F && opacity <= 1.0F,
                            "Invalid surface opacity: " + id);
                    surfaces[0]++;
                }

                @Override public void mote(net.minecraft.world.phys.Vec3 center, double radius,
                                           int color, float opacity) {
                    h.m_246336_(Double.isFinite(center.m_82556_()) && center.m_82553_() < 40.0D
                            && radius > 0.0D && radius < 2.0D, "Invalid spark in " + id);
                }
            }, 24);
            // Only these eight spells must produce at least one surface patch; the rest may draw
            // with segments and motes alone.
            if (java.util.Set.of("pokong_jianhen", "duanliu_kongdun", "yuangang_hujie",
                    "sifang_jie", "wind_blade", "muling_shengxi", "ignite_flare",
                    "jinhuo_xinliao").contains(id)) {
                h.m_246336_(surfaces[0] > 0, "Rift, leaf, blade or barrier surface missing: " + id);
            }
        }
        h.m_177412_();
    }
}
