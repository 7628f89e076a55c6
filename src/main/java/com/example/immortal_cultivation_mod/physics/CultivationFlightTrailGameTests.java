/*
 * Game tests for the trail polyline: its bounds, teleport handling, head interpolation and ribbon
 * frame. They also round-trip the trail payload through its codec, and drive fake players, a
 * server player on a flying sword, an NPC and a zombie through the states that
 * CultivationFlightVisuals.eligible, color and shouldEmit must accept or reject. Each test builds
 * its own fixtures and asserts in sequence, so later checks depend on state set earlier. Each test
 * marks success only after its last assertion.
 */
package com.example.immortal_cultivation_mod.physics;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.network.CultivationFlightPayloads;
import com.example.immortal_cultivation_mod.spell.CultivationFlightVisuals;
import com.example.immortal_cultivation_mod.spell.HantiBingqin;
import com.example.immortal_cultivation_mod.spell.YufengJue;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class CultivationFlightTrailGameTests
{
    @GameTest(m_177046_ = "fate_test")
    public static void trailRecordsTurnsAndFadesWhereMovementStopped(GameTestHelper h)
    {
        var path = new CultivationFlightTrail();
        // The first leg takes 20 steps of 0.8 along x to x=15.2, and the second takes 15 steps of
        // 0.8 along z to z=12.8. Its 35 points and 28 blocks of length stay inside every limit, so
        // the straight leg at z=0 must survive and the newest point must lie past z=10.
        for (int t = 0; t < 20; t++) path.sample(new Vec3(t * 0.8, 5, 0), t);
        for (int t = 20; t < 35; t++) path.sample(new Vec3(15.2, 5, (t - 19) * 0.8), t);
        var points = path.points(null);
        h.m_246336_(points.stream().anyMatch(p -> p.f_82479_ < 8 && p.f_82481_ == 0)
                        && GameApi.getFirst(points).f_82481_ > 10,
                "Turning preserves the old world-space path instead of rotating a straight beam");
        h.m_246336_(path.length() > 20, "Normal flight creates the long reference wake");

        // Re-sampling the newest position stores nothing, so lastMovement stays at 34. Opacity at
        // tick 53 is then 1 - 19/16, clamped to 0, while prune drops samples more than 40 ticks
        // old.
        Vec3 stop = GameApi.getFirst(points);
        for (int t = 35; t <= 53; t++) path.sample(stop, t);
        h.m_246336_(path.opacity(53) == 0, "Hovering cannot refresh a stationary glowing trail");
        h.m_246336_(GameApi.getFirst(path.points(null)).equals(stop), "A stopped wake stays where emitted");
        // At tick 100 even the newest sample, from tick 34, is 66 ticks old, so every sample goes.
        path.prune(100);
        h.m_246336_(path.size() == 0, "Old samples are eventually removed");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void trailBoundsAndTeleportDoNotCreateMapSpanningRibbons(GameTestHelper h)
    {
        var path = new CultivationFlightTrail();
        // With 2-block steps the length limit is reached first: 21 segments make exactly 42, so 22
        // samples remain, below both the 42-point and the 40-tick limits.
        for (int t = 0; t < 300; t++) path.sample(new Vec3(t * 2, 0, 0), t);
        h.m_246336_(path.size() <= CultivationFlightTrail.MAX_POINTS
                        && path.length() <= CultivationFlightTrail.MAX_LENGTH,
                "High-speed trails have bounded geometry and length");
        // This jump is far beyond MAX_STEP, so the trail restarts with one sample, and a single
        // sample has zero opacity.
        path.sample(new Vec3(9000, 100, 9000), 300);
        h.m_246336_(path.size() == 1 && path.opacity(300) == 0,
                "Teleport starts a new wake without joining distant points");
        // A NaN coordinate clears the trail instead of being stored.
        path.sample(new Vec3(Double.NaN, 0, 0), 301);
        h.m_246336_(path.size() == 0, "Invalid motion cannot reach the vertex buffer");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void wakeVisibilityRequiresAContinuousNonCollapsedPath(GameTestHelper h)
    {
        var path = new CultivationFlightTrail();
        // Three samples build a short bent path, and then the far destination is checked before
        // any sample exists there.
        path.sample(new Vec3(0, 6, 0), 0);
        path.sample(new Vec3(1, 6, 0), 1);
        path.sample(new Vec3(2, 6, 1), 2);
        var oldPoints = path.points(null);
        Vec3 destination = new Vec3(400.0, 60.0, -300.0);
        h.m_246336_(!path.connectedTo(destination),
                "A teleported player cannot be hidden by an old wake before the next sample");
        h.m_246336_(path.points(destination).equals(oldPoints),
                "Interpolation cannot move the old wake's head across the teleport");

        // Sampling the destination resets the trail to that one point. The point connects to
        // itself but has no second point to form a segment with.
        path.sample(destination, 3);
        h.m_246336_(path.connectedTo(destination)
                        && !path.hasVisibleSegment(destination) && path.opacity(3) == 0,
                "One fresh teleport sample cannot replace the visible player");
        Vec3 next = destination.m_82520_(1, 0, 0);
        // The one-block move is above the hover threshold, so it is stored and refreshes
        // lastMovement, which gives opacity 1 at tick 4.
        path.sample(next, 4);
        h.m_246336_(path.hasVisibleSegment(next) && path.opacity(4) > 0,
                "Movement after the teleport starts a fresh visible wake");
        // With destination as the head, it replaces next and then equals the only other sample, so
        // the duplicate is dropped and one point is left.
        h.m_246336_(!path.hasVisibleSegment(destination) && path.points(destination).size() == 1,
                "Interpolation onto the previous sample cannot hide a player behind a collapsed segment");
        Vec3 turn = next.m_82520_(0, 0, 1);
        // From newest, the samples are now turn, next and destination. Head next replaces turn,
        // the stored next is dropped as a duplicate, and destination is still one block away,
        // which leaves two points.
        path.sample(turn, 5);
        h.m_246336_(path.hasVisibleSegment(next) && path.points(next).size() == 2,
                "A longer turned wake remains visible when its interpolated head overlaps one sample");
        // The NaN head fails finite, so points returns the stored samples exactly as it does for a
        // null head.
        Vec3 invalid = new Vec3(Double.NaN, 60.0, -300.0);
        h.m_246336_(!path.connectedTo(invalid)
                        && path.points(invalid).equals(path.points(null)),
                "An invalid interpolated position never connects or warps the sampled path");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void verticalFlightBasisStaysFiniteAndDoesNotFlip(GameTestHelper h)
    {
        Vec3 previous = null;
        // The tangent sweeps half a turn in the x-y plane and points almost straight up at i=40.
        // The 0.001 z part keeps it off the exact vertical axis.
        for (int i = 0; i <= 80; i++)
        {
            double angle = i * Math.PI / 80;
            Vec3 tangent = new Vec3(Math.cos(angle), Math.sin(angle), 0.001).m_82541_();
            // Each result becomes the next call's previous, so the test checks continuity between
            // consecutive frames.
            Vec3 side = CultivationFlightTrail.side(tangent, previous);
            h.m_246336_(CultivationFlightTrail.finite(side)
                            && Math.abs(side.m_82553_() - 1) < 1.0E-5
                            && Math.abs(side.m_82526_(tangent)) < 1.0E-5,
                    "Ribbon frame remains perpendicular through climb, apex and descent");
            // A positive dot product between consecutive side vectors means the frame turned less
            // than a quarter turn in one step.
            if (previous != null) h.m_246336_(previous.m_82526_(side) > 0, "Vertical motion does not invert the ribbon frame");
            previous = side;
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void visualDescriptorPreservesWorldIdentityColorAndStop(GameTestHelper h)
    {
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        try
        {
            // One buffer is reused for both cases, and each decode reads back what was just
            // encoded, so both a positive and a zero strength must survive the round trip. The
            // release in finally frees the buffer even if an assertion fails.
            for (float strength : new float[]{1.3F, 0.0F})
            {
                var packet = new CultivationFlightPayloads.Trail(h.m_177100_().m_46472_().m_135782_(), 123,
                        UUID.randomUUID(), 0xD898FF, strength);
                CultivationFlightPayloads.Trail.CODEC.encode(buffer, packet);
                h.m_246336_(packet.equals(CultivationFlightPayloads.Trail.CODEC.decode(buffer)),
                        "Observers receive the same dimension, entity UUID, element color and stop signal");
            }
        }
        finally
        {
            buffer.release();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void onlyRealAirborneCultivationFlightReceivesElementalWake(GameTestHelper h)
    {
        // A survival player that is off the ground and has no effects is the baseline that must
        // not qualify.
        var player = new FakePlayer(h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "flight-visual-test"));
        player.m_143403_(GameType.SURVIVAL);
        player.m_6853_(false);
        h.m_246336_(!CultivationFlightVisuals.eligible(player), "Falling or walking never creates cultivation trails");
        player.m_7292_(new MobEffectInstance(
                ModEffects.YUFENG_JUE.get(), 100));
        h.m_246336_(CultivationFlightVisuals.eligible(player),
                "Real cultivation flight activates the effect");

        // The spirit roots in the attachment data choose the colour. 0x8AFF77 and 0xD898FF are the
        // constants CultivationFlightTrail.color returns for its fallback and for its second
        // group.
        ModAttachments.setData(player, ModAttachments.getData(player)
                .withSpiritRoots(List.of("木"), "天"));
        h.m_246336_(CultivationFlightVisuals.color(player) == 0x8AFF77,
                "Wood flight matches the green reference");
        ModAttachments.setData(player, ModAttachments.getData(player)
                .withSpiritRoots(List.of("雷"), "天"));
        h.m_246336_(CultivationFlightVisuals.color(player) == 0xD898FF,
                "Thunder flight matches the purple reference");
        // The frost flight effect takes precedence over the thunder root here and gives the icy
        // 0x91E9FF.
        player.m_7292_(new MobEffectInstance(
                ModEffects.FROST_FLIGHT.get(), 100));
        h.m_246336_(CultivationFlightVisuals.color(player) == 0x91E9FF,
                "Frost flight uses the icy-blue reference");

        player.m_6853_(true);
        h.m_246336_(!CultivationFlightVisuals.eligible(player), "Landing stops emission");
        player.m_6853_(false);
        // In Creative mode the wind flight effect still qualifies. Removing all effects then takes
        // away the only flight source, so eligibility must end.
        player.m_143403_(GameType.CREATIVE);
        h.m_246336_(CultivationFlightVisuals.eligible(player),
                "Explicit flight spells still show their wake in Creative mode");
        player.m_21219_();
        h.m_246336_(!CultivationFlightVisuals.eligible(player), "Vanilla creative flight is excluded");
        h.m_177412_();
    }

    /**
     * Shared fixture: a fake survival player, marked airborne, with 10,000 Qi in its attachment
     * data.
     */
    private static FakePlayer airbornePlayer(GameTestHelper h)
    {
        var player = new FakePlayer(h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "flight-skill-test"));
        player.m_143403_(GameType.SURVIVAL);
        player.m_6853_(false);
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(10_000));
        return player;
    }

    @GameTest(m_177046_ = "fate_test")
    public static void windAndFrostSkillLifecyclesDriveTrailsWithoutJindanFlight(GameTestHelper h)
    {
        var player = airbornePlayer(h);
        try
        {
            // Qi is read after the activation, so only the eligibility check itself is required to
            // leave Qi unchanged.
            YufengJue.activateTimed(player, 100);
            int qi = ModAttachments.getData(player).qi();
            h.m_246336_(CultivationFlightVisuals.eligible(player),
                    "Timed/talisman wind flight activates the shared wake");
            h.m_246336_(ModAttachments.getData(player).qi() == qi,
                    "Visual eligibility never charges extra Qi");
            YufengJue.clear(player);
            h.m_246336_(!CultivationFlightVisuals.eligible(player), "Cancelling wind flight stops the wake");

            // The frost toggle runs with hanti_bingqin set as the active method and Qi refilled to
            // 10,000.
            ModAttachments.setData(player, ModAttachments.getData(player)
                    .withActiveCultivationMethod("hanti_bingqin").withQi(10_000));
            HantiBingqin.toggleFrostFlight(player);
            h.m_246336_(CultivationFlightVisuals.eligible(player)
                            && CultivationFlightVisuals.color(player) == 0x91E9FF,
                    "Frost glide uses the same ribbons and icy color without mayfly");
            HantiBingqin.clear(player);
            h.m_246336_(!CultivationFlightVisuals.eligible(player),
                    "Residual slow falling after frost flight creates no wake");
        }
        finally
        {
            // Clearing both skills here removes their state from the player even if an assertion
            // fails partway through.
            YufengJue.clear(player);
            HantiBingqin.clear(player);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void otherGrantedFlightNeedsActualFlightAndIgnoresOrdinaryFalling(GameTestHelper h)
    {
        var player = airbornePlayer(h);
        // The may-fly ability alone must not qualify. Turning on actual flying next makes the
        // player eligible, and both landing and switching flying off again must end eligibility.
        player.m_150110_().f_35936_ = true;
        h.m_246336_(!CultivationFlightVisuals.eligible(player), "Permission alone is not an active flight skill");

        player.m_150110_().f_35935_ = true;
        h.m_246336_(CultivationFlightVisuals.eligible(player),
                "Unlisted skills granting survival flight receive the same wake");
        player.m_6853_(true);
        h.m_246336_(!CultivationFlightVisuals.eligible(player), "Landing stops an unlisted skill's wake");
        player.m_6853_(false);
        player.m_150110_().f_35935_ = false;
        h.m_246336_(!CultivationFlightVisuals.eligible(player), "Falling after flight is disabled does not emit");

        // Spectator mode overrides even an active wind flight effect.
        player.m_143403_(GameType.SPECTATOR);
        player.m_7292_(new MobEffectInstance(
                ModEffects.YUFENG_JUE.get(), 100));
        h.m_246336_(!CultivationFlightVisuals.eligible(player),
                "Spectator mode remains invisible to flight VFX");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void swordFlightUsesTheMountGroundStateAndEndsOnDismount(GameTestHelper h)
    {
        // A ServerPlayer, not a FakePlayer, rides the sword in this test. Its connection field is
        // copied from an airbornePlayer fixture.
        var player = new ServerPlayer(
                h.m_177100_().m_7654_(), h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "sword-flight-test"));
        player.f_8906_ = airbornePlayer(h).f_8906_;
        var sword = new FlyingSwordEntity(
                h.m_177100_(), player, player.m_20182_());
        h.m_246336_(player.m_7998_(sword, true), "Fixture rides an actual flying sword");

        // The ground state comes from the mount: the rider reports grounded while the sword is
        // airborne, and eligibility must follow the sword.
        player.m_6853_(true);
        sword.m_6853_(false);
        h.m_246336_(CultivationFlightVisuals.eligible(player),
                "A stale rider ground flag cannot hide airborne sword trails");
        sword.m_6853_(true);
        h.m_246336_(!CultivationFlightVisuals.eligible(player),
                "A grounded sword does not emit a flying wake");
        // The sword is made airborne again before the dismount, so only the dismount can explain
        // the final false result.
        sword.m_6853_(false);
        player.m_8127_();
        h.m_246336_(!CultivationFlightVisuals.eligible(player), "Dismounting ends sword trails");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void npcAndFlyingUndeadSkillsShareTheFlightVisuals(GameTestHelper h)
    {
        // The wind flight effect alone qualifies an airborne NPC. Removing the effect turns the
        // same airborne state into plain falling.
        var npc = ModEntities.LIANQI_CULTIVATOR.get().m_20615_(h.m_177100_());
        npc.m_6853_(false);
        npc.m_7292_(new MobEffectInstance(
                ModEffects.YUFENG_JUE.get(), 100));
        h.m_246336_(CultivationFlightVisuals.eligible(npc),
                "NPC wind flight is no longer excluded by player-only dispatch");
        npc.m_21195_(ModEffects.YUFENG_JUE.get());
        h.m_246336_(!CultivationFlightVisuals.eligible(npc),
                "An airborne NPC without its flight spell is only falling");

        // The zombie qualifies only while the icmGrudge value of 12,500 and no-gravity are both
        // set. Turning gravity back on, with the value unchanged, must end eligibility.
        var zombie = EntityType.f_20501_.m_20615_(h.m_177100_());
        zombie.m_6853_(false);
        zombie.m_20242_(true);
        zombie.getPersistentData().m_128356_("icmGrudge", 12_500L);
        h.m_246336_(CultivationFlightVisuals.eligible(zombie)
                        && CultivationFlightVisuals.color(zombie) == 0xD898FF,
                "Flying-rank undead use the purple wake during real no-gravity flight");
        zombie.m_20242_(false);
        h.m_246336_(!CultivationFlightVisuals.eligible(zombie),
                "An undead creature's rank alone does not create a flying wake");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void trailsRequireFiveTimesFlightSpeedAndStopBelowIt(GameTestHelper h)
    {
        var player = airbornePlayer(h);
        // Both ability flags are on, so only the configured flight speed varies. The default
        // flight speed is 0.05, which puts the x5 threshold at 0.25. So 0.249 with 3.0 blocks of
        // travel must stay off, while 0.25 with only 0.6 must emit.
        player.m_150110_().f_35936_ = true;
        player.m_150110_().f_35935_ = true;
        for (float speed : new float[]{0.05F, 0.1F, 0.225F, 0.249F})
        {
            player.m_150110_().m_35943_(speed);
            h.m_246336_(!CultivationFlightVisuals.shouldEmit(player, 3.0),
                    "Fast displacement cannot bypass a selected speed below x5");
        }
        for (float speed : new float[]{0.25F, 0.4F, 0.5F, 1.0F})
        {
            player.m_150110_().m_35943_(speed);
            h.m_246336_(CultivationFlightVisuals.shouldEmit(player, 0.6),
                    "Trails start at exactly x5 and continue above it");
        }
        // The speed is still 1.0 from the loop, yet zero travel, a 100-block jump and NaN must all
        // be rejected.
        h.m_246336_(!CultivationFlightVisuals.shouldEmit(player, 0) && !CultivationFlightVisuals.shouldEmit(player, 100)
                        && !CultivationFlightVisuals.shouldEmit(player, Double.NaN),
                "Hovering, teleports and invalid movement never emit");
        // Dropping back to 0.225, with the same 0.6 travel that emitted before, must stop emission
        // on the next check.
        player.m_150110_().m_35943_(0.225F);
        h.m_246336_(!CultivationFlightVisuals.shouldEmit(player, 0.6),
                "Reducing flight speed below x5 stops emission immediately");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void frostKeepsSpeedThresholdWhileNpcFlightAlwaysEmits(GameTestHelper h)
    {
        // The player glides on the frost effect at flight speed 1.0 with neither ability flag set,
        // while the NPC uses wind flight. Both are measured against MIN_TRAIL_TRAVEL_SPEED.
        var player = airbornePlayer(h);
        player.m_7292_(new MobEffectInstance(
                ModEffects.FROST_FLIGHT.get(), 100));
        player.m_150110_().m_35943_(1.0F);
        var npc = ModEntities.LIANQI_CULTIVATOR.get().m_20615_(h.m_177100_());
        npc.m_6853_(false);
        npc.m_7292_(new MobEffectInstance(
                ModEffects.YUFENG_JUE.get(), 100));

        double threshold = CultivationFlightVisuals.MIN_TRAIL_TRAVEL_SPEED;
        h.m_246336_(!CultivationFlightVisuals.shouldEmit(player, threshold - 0.01),
                "Player glide below equivalent x5 stays quiet");
        // For the NPC every travel value from 0 up to the threshold emits, so the player's speed
        // threshold does not limit it.
        for (double speed : new double[]{0.0, 0.001, 0.04, 0.12, threshold})
        {
            h.m_246336_(CultivationFlightVisuals.shouldEmit(npc, speed),
                    "NPC wind flight emits at any speed, including hover and landing");
        }
        // Threshold travel emits for each flyer while it is airborne. Marking it grounded must
        // then stop emission, and the ground flag stays set afterwards.
        for (var flyer : List.of(player, npc))
        {
            h.m_246336_(CultivationFlightVisuals.shouldEmit(flyer, threshold), "Actual fast flight emits");
            flyer.m_6853_(true);
            h.m_246336_(!CultivationFlightVisuals.shouldEmit(flyer, threshold),
                    "Speed alone never emits a grounded trail");
        }
        h.m_177412_();
    }
}
