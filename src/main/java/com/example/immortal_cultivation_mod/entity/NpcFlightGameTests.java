/*
 * Game tests that check how cultivator NPCs turn, walk, fly, land, show flight trails and pay Qi
 * upkeep. Most tests build a hovering cultivator with flyer, call one NpcFlight, NpcSpellcasting,
 * NpcCombatBrain or NpcMoveControl method directly, and assert bounds on yaw, velocity or Qi,
 * which is read through NpcProfile. Two tests instead add the NPC to the level and check it from
 * callbacks scheduled at later ticks. Qi lives in the NPC's cultivation profile tag, so the upkeep
 * checks compare against the 1000 that flyer sets.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;
import com.example.immortal_cultivation_mod.spell.CultivationFlightVisuals;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class NpcFlightGameTests {
    /**
     * Starts from the shared combat NPC and puts it in the air at relative (6.5, 7, 6.5), straight
     * above the block at (6, 1, 6) that several tests place. It sets three boolean flags to false,
     * true and true; other tests flip the first to true to mean standing on the ground and the
     * second to false to mean falling.
     */
    private static LianqiCultivatorEntity flyer(GameTestHelper h) {
        LianqiCultivatorEntity npc = NpcCombatGameTests.npc(h);
        CompoundTag cultivation = NpcProfile.cultivationProfile(npc);
        // MaxQi 3000 with Qi 1000 is the baseline that later checks rely on: 900 and 800 after
        // hover charges, 1000 when nothing is charged.
        cultivation.m_128359_("Realm", "\u91d1\u4e39\u524d\u671f"); cultivation.m_128405_("MaxQi", 3000); cultivation.m_128405_("Qi", 1000);
        npc.m_6853_(false); npc.m_20242_(true); npc.m_21557_(true);
        npc.m_146884_(h.m_177227_(new Vec3(6.5, 7.0, 6.5)));
        return npc;
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void movementTurnsSmoothlyWithoutChangingStationaryAim(GameTestHelper h) {
        LianqiCultivatorEntity npc = flyer(h);
        npc.m_146922_(0);
        npc.m_5618_(0);
        npc.m_5616_(0);
        // The three travel directions are east, up-and-north, and west, so the third reverses the
        // first. For (0.1, 0, 0), atan2(-0.1, 0) gives an expected yaw of -90; for west it gives
        // 90.
        for (Vec3 direction : new Vec3[] { new Vec3(0.1, 0.0, 0.0), new Vec3(0.0, 0.1, -0.1), new Vec3(-0.1, 0.0, 0.0) }) {
            // The previous-position fields are set one step behind the current position so that
            // this tick's travel delta equals direction.
            npc.f_19854_ = npc.m_20185_() - direction.f_82479_;
            npc.f_19855_ = npc.m_20186_() - direction.f_82480_;
            npc.f_19856_ = npc.m_20189_() - direction.f_82481_;
            float expected = (float)Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
            for (int tick = 0; tick < 20; tick++) {
                // Each tick copies the current angles into the previous-angle fields, then snaps
                // every angle straight to the target to imitate vanilla controls. faceTravel must
                // pull each angle back so the per-tick change stays within 12 degrees (12.001
                // allows float error). Twenty ticks of 12 degrees cover 240 degrees, which is more
                // than the largest 180-degree turn, so the angles must end aligned.
                npc.f_19859_ = npc.m_146908_();
                npc.f_20884_ = npc.f_20883_;
                npc.f_20886_ = npc.m_6080_();
                npc.m_146922_(expected);
                npc.m_5616_(expected);
                NpcFlight.faceTravel(new EntityTickEvent.Post(npc));
                h.m_246336_(Math.abs(Mth.m_14177_(npc.m_146908_() - npc.f_19859_)) <= 12.001
                    && Math.abs(Mth.m_14177_(npc.f_20883_ - npc.f_20884_)) <= 12.001
                    && Math.abs(Mth.m_14177_(npc.m_6080_() - npc.f_20886_)) <= 12.001,
                    "Travel turns are bounded even if vanilla controls snap first");
            }
            h.m_246336_(Math.abs(Mth.m_14177_(npc.m_146908_() - expected)) < 0.001
                && Math.abs(Mth.m_14177_(npc.f_20883_ - expected)) < 0.001
                && Math.abs(Mth.m_14177_(npc.m_6080_() - expected)) < 0.001, "Turns finish aligned with travel, including a reversal");
        }
        // With the previous angles at 179 and travel heading toward yaw -179, the short way round
        // is +2 degrees. The assertion expects 181 rather than -179, so the result continues from
        // the previous value instead of being wrapped.
        npc.f_20886_ = 179.0F;
        npc.f_20884_ = 179.0F;
        npc.f_19859_ = 179.0F;
        NpcFlight.faceMovement(npc, Vec3.m_82498_(0, -179).m_82490_(0.1));
        h.m_246336_(Math.abs(npc.m_146908_() - 181.0F) < 0.001, "Wraparound takes the short two-degree turn");
        // An aim of 17 degrees must survive zero movement, purely vertical movement, and a
        // 50-block jump in one step.
        npc.m_5616_(17.0F);
        NpcFlight.faceMovement(npc, Vec3.f_82478_);
        NpcFlight.faceMovement(npc, new Vec3(0.0, 0.12, 0.0));
        NpcFlight.faceMovement(npc, new Vec3(50.0, 0.0, 0.0));
        h.m_246336_(npc.m_6080_() == 17.0F, "Standing, vertical movement and teleports preserve aim");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void walkingRampsSpeedAndSlowsForCornersWithoutSlidingAfterStop(GameTestHelper h) {
        LianqiCultivatorEntity npc = NpcCombatGameTests.npc(h);
        var control = npc.m_21566_();
        h.m_246336_(control instanceof NpcMoveControl, "Cultivators use the walking controller");
        npc.m_146922_(0.0F);
        float previous = 0.0F;
        // Six ticks toward a point 8 blocks along +z. Speed must never drop and may rise by at
        // most about 0.06 per tick.
        for (int tick = 0; tick < 6; tick++) {
            control.m_6849_(npc.m_20185_(), npc.m_20186_(), npc.m_20189_() + 8.0, 1.0);
            control.m_8126_();
            h.m_246336_(npc.m_6113_() >= previous && npc.m_6113_() - previous <= 0.061, "Walking builds speed over several ticks");
            previous = npc.m_6113_();
        }
        // Moving the wanted point to +x is a 90-degree corner. The yaw, which starts at 0, may
        // turn at most 18 degrees in one tick, and speed must fall below the last straight-line
        // value.
        control.m_6849_(npc.m_20185_() + 8.0, npc.m_20186_(), npc.m_20189_(), 1.0);
        control.m_8126_();
        h.m_246336_(Math.abs(Mth.m_14177_(npc.m_146908_())) <= 18.001 && npc.m_6113_() < previous,
            "A sharp path corner turns gradually and reduces speed");
        // This tick runs with no new wanted position, which stands for navigation having stopped,
        // so the forward input must already be zero.
        control.m_8126_();
        h.m_246336_(npc.f_20902_ == 0.0F, "Stopped navigation cannot leave forward input behind");
        control.m_6849_(npc.m_20185_(), npc.m_20186_(), npc.m_20189_() + 8.0, 1.0);
        control.m_8126_();
        // After the stop, a new request must start from near rest: below half the earlier cruising
        // speed.
        h.m_246336_(npc.m_6113_() < previous * 0.5, "Restarting a path accelerates from rest");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void flightAcceleratesAndReversesWithoutVelocitySnaps(GameTestHelper h) {
        LianqiCultivatorEntity npc = flyer(h);
        // The NPC is never moved inside this loop, so the target stays 50 blocks east and 12 up,
        // and only velocity is shaped. Each tick may change velocity by at most 0.22, and after 24
        // ticks the speed must equal the realm's 1.62.
        Vec3 east = npc.m_20182_().m_82520_(50, 12, 0);
        for (int tick = 0; tick < 24; tick++) {
            Vec3 before = npc.m_20184_();
            NpcSpellcasting.tickCreativeFlight(npc, east);
            h.m_246336_(npc.m_20184_().m_82554_(before) <= 0.220001, "Flight acceleration stays bounded");
        }
        h.m_246336_(Math.abs(npc.m_20184_().m_82553_() - 1.62) < 0.0001, "Smoothing retains full realm flight speed");
        Vec3 west = npc.m_20182_().m_82520_(-50, -12, 0);
        // One tick after the destination flips to west and down, x velocity must still be
        // positive: momentum is braked, not replaced.
        NpcSpellcasting.tickCreativeFlight(npc, west);
        h.m_246336_(npc.m_20184_().f_82479_ > 0.0, "Reversing a destination first brakes existing momentum");
        for (int tick = 0; tick < 24; tick++) {
            Vec3 before = npc.m_20184_();
            NpcSpellcasting.tickCreativeFlight(npc, west);
            h.m_246336_(npc.m_20184_().m_82554_(before) <= 0.220001, "Reversal cannot snap velocity");
        }
        h.m_246336_(npc.m_20184_().f_82479_ < 0.0 && npc.m_20184_().f_82480_ < 0.0, "Flight completes the reversal in three dimensions");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void flightArrivesWithoutOrbitingOrRestarting(GameTestHelper h) {
        // Runs once with innate flight and once with wind-spell flight at a 0.48 speed argument.
        // Each run gets a fresh flyer.
        for (boolean innate : new boolean[] { true, false }) {
            LianqiCultivatorEntity npc = flyer(h);
            Vec3 target = npc.m_20182_().m_82520_(12, 2, 3);
            double previous = npc.m_20182_().m_82554_(target);
            for (int tick = 0; tick < 110; tick++) {
                if (innate) NpcSpellcasting.tickCreativeFlight(npc, target);
                else NpcSpellcasting.tickYufengFlight(npc, target, 0.48);
                Vec3 motion = npc.m_20184_();
                // The loop moves the NPC by its motion itself and then damps the motion by 0.91
                // horizontally and 0.98 vertically, standing in for the physics step. Distance to
                // the target must never grow (0.001 tolerance), so any overshoot that would start
                // an orbit fails.
                npc.m_146884_(npc.m_20182_().m_82549_(motion));
                npc.m_20256_(motion.m_82542_(0.91, 0.98, 0.91));
                double distance = npc.m_20182_().m_82554_(target);
                h.m_246336_(distance <= previous + 0.001, "Arrival should not overshoot and orbit its target");
                previous = distance;
            }
            // After 110 ticks the NPC must be within 0.03 blocks of the target and moving slower
            // than 0.005.
            h.m_246336_(previous < 0.03 && npc.m_20184_().m_82553_() < 0.005, "Both flight modes settle at their destination");
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void idleLandingEasesOutOfClimb(GameTestHelper h) {
        LianqiCultivatorEntity npc = flyer(h);
        // A stone block below gives the idle landing something to land on. The NPC starts climbing
        // at 0.15 with 0.4 sideways speed, and no target is set.
        h.m_177245_(new BlockPos(6, 1, 6), net.minecraft.world.level.block.Blocks.f_50069_);
        npc.m_20334_(0.4, 0.15, 0.0);
        var brain = new NpcCombatBrain(npc);
        brain.tickFlightMotion(0.48);
        // The first idle tick must cut the climb without reversing it: vertical speed must stay
        // between 0 and 0.15.
        h.m_246336_(npc.m_20184_().f_82480_ > 0.0 && npc.m_20184_().f_82480_ < 0.15, "Ending combat while climbing eases into descent rather than snapping downward");
        // Vertical speed may change by at most 0.025 per tick. Going from about 0.125 to -0.1
        // takes roughly nine such steps, which fits inside the 20 checked ticks.
        for (int tick = 0; tick < 20; tick++) {
            Vec3 before = npc.m_20184_();
            brain.tickFlightMotion(0.48);
            h.m_246336_(Math.abs(npc.m_20184_().f_82480_ - before.f_82480_) <= 0.025001, "Landing has bounded vertical acceleration");
        }
        // The descent must settle between -0.12 and -0.1 with horizontal speed exactly zero.
        h.m_246336_(npc.m_20184_().f_82480_ >= -0.120001 && npc.m_20184_().f_82480_ < -0.1 && npc.m_20184_().m_165925_() == 0.0, "Descent settles at a slow vertical glide");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena", m_177042_ = 140, m_177043_ = "npc_smooth_walking")
    public static void realWalkingStillReachesPathTarget(GameTestHelper h) {
        var npc = ModEntities.FANREN_NPC.get().m_20615_(h.m_177100_());
        // Both goal sets are cleared with a predicate that matches every goal, so only the path
        // issued below moves the NPC.
        npc.f_21345_.m_262460_(goal -> true);
        npc.f_21346_.m_262460_(goal -> true);
        // Lays a stone floor over x 2 to 12 and z 3 to 8 so that a walkable path exists from the
        // spawn to the target.
        for (int x = 2; x <= 12; x++) for (int z = 3; z <= 8; z++) {
            h.m_177245_(new BlockPos(x, 1, z), net.minecraft.world.level.block.Blocks.f_50069_);
        }
        npc.m_146884_(h.m_177227_(new Vec3(3.5, 2.0, 4.5))); npc.m_146922_(180.0F);
        h.m_177100_().m_7967_(npc);
        Vec3 target = h.m_177227_(new Vec3(11.5, 2.0, 6.5));
        // A one-element array, because the scheduled lambdas must update the last measured
        // distance and cannot reassign a local variable.
        double[] remaining = { npc.m_20182_().m_82554_(target) };
        // The path is requested at tick 2, once the NPC is in the level. It must reach the exact
        // target block and be accepted by the navigation.
        h.m_177306_(2, () -> {
            var path = npc.m_21573_().m_7864_(BlockPos.m_274446_(target), 0);
            h.m_246336_(path != null && path.m_77403_() && npc.m_21573_().m_26536_(path, 1.0),
                "Walking fixture has a complete path to the exact destination");
        });
        // At ticks 45 and 90 the distance must have dropped by more than one block since the last
        // check, so stalling after the first turn fails.
        for (long tick : new long[] { 45, 90 }) h.m_177306_(tick, () -> {
            double distance = npc.m_20182_().m_82554_(target);
            h.m_246336_(distance < remaining[0] - 1.0, "Path steering keeps making progress after the initial turn");
            remaining[0] = distance;
        });
        // By tick 125, inside the 140-tick limit, the NPC must be within one block of the target.
        // The message prints position and navigation state to help diagnose a failure.
        h.m_177306_(125, () -> {
            h.m_246336_(npc.m_20182_().m_82554_(target) < 1.0, "Gradual turns still follow the path and reach its endpoint: "
                + npc.m_20182_() + ", destination=" + target + ", done=" + npc.m_21573_().m_26571_());
            npc.m_146870_(); h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void innateFlightAlwaysEmitsAndFallingDoesNot(GameTestHelper h) {
        LianqiCultivatorEntity npc = flyer(h);
        // The fixture has no wind-spell effect, so these checks cover innate flight alone.
        h.m_246336_(!npc.m_21023_(ModEffects.YUFENG_JUE.get()), "Fixture uses innate flight without a spell");
        // The speeds run from 0 (hovering) up to the full 1.62. Every one must emit, while 11.0
        // and NaN count as teleports or invalid movement.
        for (double speed : new double[] { 0.0, 1.0e-3, 0.04, 0.12, 1.62 }) {
            h.m_246336_(CultivationFlightVisuals.shouldEmit(npc, speed), "Innate flight emits even while hovering or descending slowly");
        }
        h.m_246336_(!CultivationFlightVisuals.shouldEmit(npc, 11.0) && !CultivationFlightVisuals.shouldEmit(npc, Double.NaN),
            "Invalid movement and teleports cannot make trail segments");
        // Switching the second flyer flag off counts as falling, and switching the first flag on
        // counts as landed. Either one ends eligibility.
        npc.m_20242_(false);
        h.m_246336_(!CultivationFlightVisuals.eligible(npc), "An innate flight ability alone does not decorate falling");
        npc.m_20242_(true); npc.m_6853_(true);
        h.m_246336_(!CultivationFlightVisuals.eligible(npc), "Landing ends emission");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena", m_177042_ = 50)
    public static void hoveringPaysOncePerSecondAndKeepsCreditAcrossSave(GameTestHelper h) {
        LianqiCultivatorEntity npc = flyer(h);
        var brain = new NpcCombatBrain(npc);
        Zombie enemy = EntityType.f_20501_.m_20615_(h.m_177100_());
        npc.m_6710_(enemy);
        // Eight steering calls in the same tick, with a live target, must take only one 100-Qi
        // charge.
        for (int i = 0; i < 8; i++) brain.tickFlightMotion(0.48);
        h.m_246336_(NpcProfile.qi(npc, npc.npcArchetype()) == 900, "Hovering prepays 100 Qi once, not once per steering call");
        // The profile is saved and loaded into a second flyer. That flyer's payUpkeep must report
        // success without a second charge, so the paid second is carried in the saved tag.
        CompoundTag saved = new CompoundTag(); NpcProfile.save(npc, saved);
        LianqiCultivatorEntity restored = flyer(h); NpcProfile.load(restored, saved);
        h.m_246336_(NpcFlight.payUpkeep(restored) && NpcProfile.qi(restored, restored.npcArchetype()) == 900,
            "Reload keeps the paid second without a second charge");
        // At tick 21, after a full second of 20 ticks, the next call charges again and Qi falls to
        // 800.
        h.m_177306_(21, () -> {
            brain.tickFlightMotion(0.48);
            h.m_246336_(NpcProfile.qi(npc, npc.npcArchetype()) == 800, "A new second of hovering pays again");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void windFlightPaysAndCannotContinueWithoutQi(GameTestHelper h) {
        // Uses the plain NPC with its default Qi, not flyer. The assertion expects 70 after the
        // wind spell's 30 upkeep, with gravity kept off.
        LianqiCultivatorEntity windFlyer = NpcCombatGameTests.npc(h);
        windFlyer.m_146884_(h.m_177227_(new Vec3(6.5, 7.0, 6.5)));
        h.m_177245_(new BlockPos(6, 1, 6), net.minecraft.world.level.block.Blocks.f_50069_);
        windFlyer.m_7292_(new MobEffectInstance(ModEffects.YUFENG_JUE.get(), 200));
        windFlyer.m_6853_(false);
        new NpcCombatBrain(windFlyer).tickFlightMotion(0.48);
        h.m_246336_(NpcProfile.qi(windFlyer, windFlyer.npcArchetype()) == 70 && windFlyer.m_20068_(),
            "Wind flight spends its own 30 Qi upkeep and remains supported");

        LianqiCultivatorEntity exhausted = flyer(h);
        // 99 Qi is one short of the 100 hover charge. The wind effect is also applied, so the tick
        // must refuse both modes: it restores gravity, removes the effect, and makes canFly false.
        NpcProfile.cultivationProfile(exhausted).m_128405_("Qi", 99);
        exhausted.m_7292_(new MobEffectInstance(ModEffects.YUFENG_JUE.get(), 200));
        new NpcCombatBrain(exhausted).tickFlightMotion(0.48);
        h.m_246336_(!exhausted.m_20068_() && !exhausted.m_21023_(ModEffects.YUFENG_JUE.get())
            && !NpcSpellcasting.canFly(exhausted), "Unaffordable innate flight cannot become free wind flight or hover");
        h.m_246336_(!CultivationFlightVisuals.eligible(exhausted), "Exhaustion stops the flight visual");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void groundedNpcDoesNotHoverOrSpendQi(GameTestHelper h) {
        LianqiCultivatorEntity npc = flyer(h);
        // Standing on the ground, the tick must neither lift the NPC nor charge anything, so Qi
        // stays at 1000.
        npc.m_6853_(true);
        new NpcCombatBrain(npc).tickFlightMotion(0.48);
        h.m_246336_(!npc.m_20068_() && NpcProfile.qi(npc, npc.npcArchetype()) == 1000,
            "An innate flight-capable NPC can walk without paying flight upkeep");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena")
    public static void combatHoversThenIdleLandsAndAvoidsHotGround(GameTestHelper h) {
        LianqiCultivatorEntity npc = flyer(h);
        h.m_177245_(new BlockPos(6, 1, 6), net.minecraft.world.level.block.Blocks.f_50069_);
        var brain = new NpcCombatBrain(npc);
        Zombie enemy = EntityType.f_20501_.m_20615_(h.m_177100_());
        // With a live target, vertical speed stays at exactly 0 and the NPC holds its height.
        npc.m_6710_(enemy); brain.tickFlightMotion(0.48);
        h.m_246336_(npc.m_20184_().f_82480_ == 0.0, "A live combat target prevents idle descent");
        // The target is removed without clearing it from the NPC. That alone must allow a slow
        // descent of no more than 0.12 per tick.
        enemy.m_146870_(); brain.tickFlightMotion(0.48);
        h.m_246336_(npc.m_20184_().f_82480_ < 0.0 && npc.m_20184_().f_82480_ >= -0.12,
            "A dead target permits slow landing without waiting for target cleanup");
        // Replaces the support with the block that the assertion message calls dangerous. Motion
        // is zeroed and a fresh brain is used, so the missing descent comes only from the block
        // check.
        h.m_177245_(new BlockPos(6, 1, 6), net.minecraft.world.level.block.Blocks.f_50450_);
        npc.m_20256_(Vec3.f_82478_); new NpcCombatBrain(npc).tickFlightMotion(0.48);
        h.m_246336_(npc.m_20184_().f_82480_ == 0.0, "Idle landing avoids a dangerous support block");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "npc_combat_arena", m_177042_ = 110, m_177043_ = "npc_flight_landing")
    public static void realTicksLandOnPartialBlocksAndStopPaying(GameTestHelper h) {
        LianqiCultivatorEntity npc = flyer(h);
        // Flips the flag flyer set to true and clears all goals, so real ticks run flight and
        // landing with no other behaviour.
        npc.m_21557_(false); npc.f_21345_.m_262460_(goal -> true); npc.f_21346_.m_262460_(goal -> true);
        // A 3x3 pad of partial-height blocks under the NPC. Landing must settle at relative y 1.5,
        // not 1 or 2.
        for (int x = 5; x <= 7; x++) for (int z = 5; z <= 7; z++) {
            h.m_177245_(new BlockPos(x, 1, z), net.minecraft.world.level.block.Blocks.f_50404_);
        }
        npc.m_146884_(h.m_177227_(new Vec3(6.5, 5.0, 6.5))); h.m_177100_().m_7967_(npc);
        // At tick 75 the NPC must be on the ground with gravity back on, at the pad height within
        // 0.01. Its Qi must be below 1000 but above 0.
        h.m_177306_(75, () -> {
            h.m_246336_(npc.m_20096_() && !npc.m_20068_(), "Real NPC ticks finish descent and restore gravity: y="
                + npc.m_20186_() + ", expected=" + h.m_177227_(new Vec3(6.5, 1.5, 6.5)).f_82480_
                + ", motion=" + npc.m_20184_() + ", onGround=" + npc.m_20096_() + ", noGravity=" + npc.m_20068_()
                + ", qi=" + NpcProfile.qi(npc, npc.npcArchetype()));
            h.m_246336_(Math.abs(npc.m_20186_() - h.m_177227_(new Vec3(6.5, 1.5, 6.5)).f_82480_) < 0.01,
                "Landing respects slab height rather than floating or clipping through it");
            int qi = NpcProfile.qi(npc, npc.npcArchetype());
            h.m_246336_(qi < 1000 && qi > 0, "Live flying consumes finite Qi while landing");
            // These checks are scheduled from inside the tick-75 callback. Over each of the next
            // 20 ticks gravity must stay on, so touchdown cannot flip back to hovering.
            for (int delay = 1; delay <= 20; delay++) h.m_177306_(delay, () ->
                h.m_246336_(!npc.m_20068_(), "Touchdown cannot restart flight on alternate ticks"));
            // Qi is compared with the value captured at touchdown: it must not drop, and may rise.
            h.m_177306_(21, () -> {
                h.m_246336_(NpcProfile.qi(npc, npc.npcArchetype()) >= qi, "Grounded NPC stops paying and can regenerate");
                npc.m_146870_(); h.m_177412_();
            });
        });
    }
}
