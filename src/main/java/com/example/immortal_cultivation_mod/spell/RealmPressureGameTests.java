/*
 * Game tests for the pressure field from Weiya and the rain motion from PressureRainMotion. They
 * check the radius and Qi cost across every cultivation stage, exact spherical membership when
 * mobs are suppressed, and the toggle and timed lifecycle on a fake player. They also check the
 * rain ceiling over the dome, and rain that is held and then released. Each test asserts through
 * helper.m_246336_, which takes a condition and a failure message, and calls helper.m_177412_
 * after its checks.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.effect.PressureRainMotion;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registers the tests under the mod's namespace; with the prefix turned off, each structure
 * template is looked up by exactly the name given in the test's annotation.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class RealmPressureGameTests {

    @GameTest(m_177046_ = "fate_test")
    public static void pressureGrowsWithEveryStageAndCostsTwoPercent(GameTestHelper helper) {
        // Holds the last non-zero radius, so each stage must be strictly larger than the one
        // before; after the loop it holds the top stage's radius.
        double previous = 0.0;
        for (String level : CultivationLevels.allLevels()) {
            int stage = CultivationLevels.getStageIndex(level);
            double radius = Weiya.radius(level);
            // Stage 0 skips the growth check and leaves previous at 0, so the first real stage
            // only has to be above 0.
            if (stage == 0) {
                helper.m_246336_(radius == 0.0D, "Mortals have no pressure range");
                continue;
            }

            helper.m_246336_(radius > previous && radius <= 64.0D,
                    "Every stage increases a bounded pressure range");
            previous = radius;

            var data = ModAttachments.CultivationData.createDefault().withCultivationLevel(level);
            int maxQi = CultivationLevels.getLevelDef(level).maxQi();
            // Expected cost is 2% of max Qi rounded up and never below 1: maxQi 1000 gives 20,
            // maxQi 30 gives ceil(0.6) = 1, and maxQi 0 gives max(1, 0) = 1.
            helper.m_246336_(Weiya.qiCostPerSecond(data) == Math.max(1, (int) Math.ceil(maxQi * 0.02D)),
                    "Pressure costs two percent of maximum Qi per second");
        }

        // The highest stage reaches 64 blocks; oversized stages cannot exceed it.
        helper.m_246336_(previous == 64.0D && Weiya.radiusForStage(Integer.MAX_VALUE) == 64.0D,
                "Highest realm and invalid oversized stages cannot create unbounded fields");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void pressureUsesExactRadiusAndRespectsHigherRealms(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos origin = helper.m_177449_(new BlockPos(16, 4, 16));
        Vec3 center = Vec3.m_82539_(origin);
        // Three ordinary mobs probe the edge of the field, and a mob of the ZHUJI_CULTIVATOR type
        // sits 1 block from the centre to check realm resistance.
        var inside = EntityType.f_20501_.m_20615_(level);
        var outside = EntityType.f_20501_.m_20615_(level);
        var corner = EntityType.f_20501_.m_20615_(level);
        var stronger = ModEntities.ZHUJI_CULTIVATOR.get().m_20615_(level);

        // 11.99 and 12.01 straddle the field edge, so the two asserts pin this level's radius to
        // between 11.99 and 12.01.
        inside.m_146884_(center.m_82520_(11.99D, 0.0D, 0.0D));
        outside.m_146884_(center.m_82520_(12.01D, 0.0D, 0.0D));
        // A location near the old square's corner is 12.7 blocks from the caster but outside the exact 12-block sphere.
        corner.m_146884_(center.m_82520_(9.0D, 0.0D, 9.0D));
        stronger.m_146884_(center.m_82520_(1.0D, 0.0D, 0.0D));
        for (var mob : List.of(inside, outside, corner, stronger)) {
            mob.m_21557_(true);
            level.m_7967_(mob);
        }

        // The finally block discards all four mobs even when an assertion throws, so they are not
        // left in the level.
        try {
            Weiya.applyAmbientPressure(level, origin, "练气前期");
            helper.m_246336_(inside.m_21023_(ModEffects.WEIYA_SUPPRESSED.get()),
                    "Weak creature inside range is visibly suppressed");
            helper.m_246336_(!outside.m_21023_(ModEffects.WEIYA_SUPPRESSED.get())
                    && !corner.m_21023_(ModEffects.WEIYA_SUPPRESSED.get()),
                    "Exact radius excludes points outside the sphere, including old AABB corners");
            helper.m_246336_(!stronger.m_21023_(ModEffects.WEIYA_SUPPRESSED.get()),
                    "Higher realm resists lower pressure");
        } finally {
            inside.m_146870_();
            outside.m_146870_();
            corner.m_146870_();
            stronger.m_146870_();
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void pressureTogglePaysOnceAndTimedPressureExpires(GameTestHelper helper) {
        var player = new FakePlayer(
                helper.m_177100_(), new GameProfile(UUID.randomUUID(), "PressureTest"));
        player.m_143403_(GameType.SURVIVAL);
        player.m_146884_(helper.m_177227_(new Vec3(2.0D, 3.0D, 2.0D)));
        String realm = "金丹前期";
        // A million Qi keeps the activation payment from failing, and the balance is then checked
        // against exactly one deduction of cost.
        var data = ModAttachments.getData(player).withCultivationLevel(realm).withQi(1_000_000);
        ModAttachments.setData(player, data);
        int cost = Weiya.qiCostPerSecond(data);

        Weiya.toggle(player);
        // The effect's amplifier must equal the stage index, which is how the stage travels with
        // the synced effect.
        helper.m_246336_(player.m_21023_(ModEffects.WEIYA.get())
                        && player.m_21124_(ModEffects.WEIYA.get()).m_19564_() == CultivationLevels.getStageIndex(realm),
                "Synced pressure effect includes stage for matching client radius");
        helper.m_246336_(ModAttachments.getData(player).qi() == 1_000_000 - cost, "Activating pressure pays one new lower cost");

        Weiya.toggle(player);
        helper.m_246336_(!player.m_21023_(ModEffects.WEIYA.get()), "Toggling off removes pressure immediately");

        // A one-tick timed activation; waiting 2 ticks ensures the expiry time has passed before
        // tick runs.
        Weiya.activateTimed(player, 1);
        helper.m_177306_(2L, () -> {
            Weiya.tick(player);
            helper.m_246336_(!player.m_21023_(ModEffects.WEIYA.get()),
                    "Expired timed pressure clears its effect and client field");
            int qi = ModAttachments.getData(player).qi();
            // Moves the tick counter to a multiple of 20 before ticking again; the Qi balance must
            // stay the same.
            player.f_19797_ = 20;
            Weiya.tick(player);
            helper.m_246336_(ModAttachments.getData(player).qi() == qi, "Stopped pressure cannot spend again");
            Weiya.clear(player);
            player.m_146870_();
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "fate_test")
    public static void rainCeilingKeepsWeatherOutsideThePressureDome(GameTestHelper helper) {
        Vec3 center = new Vec3(10.0, 70.0, -4.0);
        // The expected values imply a stage-1 radius of 12: the column directly above the caster
        // tops out at 70 + 12 = 82.
        double radius = Weiya.radiusForStage(1);

        helper.m_246336_(Weiya.rainCeiling(center, radius, 10.0, -4.0) == 82.0,
                "Rain stops at the dome above its caster");
        // At x = 22 the column is 12 blocks from the caster horizontally, so the dome height there
        // equals the caster's y of 70.
        helper.m_246336_(Weiya.rainCeiling(center, radius, 22.0, -4.0) == 70.0,
                "Rain dome meets the exact horizontal field edge");
        helper.m_246336_(Weiya.rainCeiling(center, radius, 22.01, -4.0)
                        == Double.NEGATIVE_INFINITY,
                "Rain beyond pressure radius is not changed");

        // At x = 16 the horizontal offset is 6, so the dome top is 70 + sqrt(144 - 36) ≈ 80.39.
        // The assert checks that the point lies on the sphere, with squared distance equal to
        // radius squared within 1e-7.
        double top = Weiya.rainCeiling(center, radius, 16.0, -4.0);
        helper.m_246336_(top > 70.0 && top < 82.0
                        && Math.abs(center.m_82557_(new Vec3(16.0, top, -4.0)) - radius * radius) < 1.0E-7,
                "Intermediate rain columns follow the spherical dome");
        // A radius of 0 must give negative infinity, the same result as a column outside the
        // field.
        helper.m_246336_(Weiya.rainCeiling(center, 0.0, 10.0, -4.0)
                        == Double.NEGATIVE_INFINITY,
                "Inactive or mortal fields do not suppress rain");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void rainIsHeldThenFallsWhenPressureReleases(GameTestHelper helper) {
        var origin = new Vec3(3.0, 80.0, 7.0);
        var step = new PressureRainMotion.Step(origin, -0.5);

        // 100 held steps from a velocity of -0.5 must leave the drop exactly at its start with
        // zero velocity.
        for (int i = 0; i < 100; i++) {
            step = PressureRainMotion.advance(step.position(), step.velocity(), true);
        }
        helper.m_246336_(step.position().equals(origin) && step.velocity() == 0.0,
                "Active pressure keeps rain visible at its exact world position, without downward drift");

        // Ten released steps must drop it more than 1 block and leave a negative velocity.
        for (int i = 0; i < 10; i++) {
            step = PressureRainMotion.advance(step.position(), step.velocity(), false);
        }
        helper.m_246336_(step.position().f_82480_ < origin.f_82480_ - 1.0D && step.velocity() < 0.0,
                "Released rain resumes falling under gravity");

        // Holding again from a falling state must freeze the drop where it now is and zero its
        // velocity, without sending it back to origin.
        var released = step.position();
        step = PressureRainMotion.advance(released, step.velocity(), true);
        helper.m_246336_(step.position().equals(released) && step.velocity() == 0.0,
                "A moving or reactivated field catches an already falling drop");
        helper.m_177412_();
    }
}
