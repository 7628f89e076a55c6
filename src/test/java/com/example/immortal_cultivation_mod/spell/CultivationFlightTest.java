/*
 * Both direct tests drive a flight spell the way a client would. A cast payload goes in through
 * PacketDistributor.sendToServer, and the host's server is then ticked. The tests check the
 * player's attached cultivation data and ability flags, and the wake that CultivationFlightWakes
 * keeps for the player's UUID. They share the one HOST player, so each starts by calling
 * airborne() and ends with a finally that clears its spell. The last test runs the trail game
 * tests through GameTestRuns.run.
 */
package com.example.immortal_cultivation_mod.spell;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.client.CultivationFlightWakes;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.physics.CultivationFlightTrailGameTests;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * Wind riding and the frost glide on the host's player, ticked by the host's server: the wind
 * lifts the player and its wake reaches the client, the frost carries the player the way they
 * look; the first commit's game tests check the wake's geometry and who leaves one.
 */
class CultivationFlightTest {
    /**
     * One launcher serves this class, and both direct tests act on its single player, so anything
     * a test leaves on that player carries into the next unless its finally undoes it.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();

    /**
     * Replaces level, active method, roots and Qi in one setData call. The 1000 Qi is the base for
     * the costs checked later: 1000 to 970 to 940 for wind riding, and 1000 to 980 for frost. Each
     * caller passes its own x.
     */
    private static ServerPlayer airborne(double x, String level, String method) {
        ServerPlayer player = HOST.player;
        player.m_6034_(x, 100.0D, 0.5D);
        player.m_6853_(false);
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel(level)
                .withActiveCultivationMethod(method).withSpiritRoots(List.of("雷"), "天").withQi(1000));
        return player;
    }

    @Test
    void windRidingLiftsThePlayerPaysEachSecondAndItsWakeReachesTheClient() {
        // An empty method string means no active cultivation method, so wind riding has to come
        // from the known-spell list set just below.
        ServerPlayer player = airborne(7500.5D, "练气后期", "");
        // The stand-in has no second side: the client's player sees the server's level, where the
        // flyer stands where the client would see it.
        Minecraft client = Minecraft.m_91087_();
        client.f_91074_ = new LocalPlayer(player.m_284548_(), player.m_36316_());
        try {
            ModAttachments.setData(player, ModAttachments.getData(player).withKnownSpells(List.of("yufeng_jue")));
            PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload("yufeng_jue"));
            // 1000 − 30 = 970, so the cast pays for the first second itself instead of waiting for
            // a tick.
            assertEquals(970, ModAttachments.getData(player).qi(), "the cast pays the first second");
            assertTrue(player.m_150110_().f_35936_ && player.m_150110_().f_35935_, "the wind lifts the player");
            // Twenty server ticks make up one second. Each tick the player's x grows by 0.5,
            // giving about 10 blocks of flight, so the wake check below leaves slack: at least 18
            // points and more than 8 blocks.
            for (int tick = 0; tick < 20; tick++) {
                player.m_6034_(player.m_20185_() + 0.5D, 100.0D, 0.5D);
                HOST.server.m_5705_(() -> true);
            }
            assertEquals(940, ModAttachments.getData(player).qi(), "and each second after");
            CultivationFlightWakes.Wake wake = CultivationFlightWakes.wake(player.m_20148_());
            assertNotNull(wake);
            assertTrue(wake.trail().size() >= 18 && wake.trail().length() > 8.0D, "the wake follows the flight");
            assertEquals(0xD898FF, wake.color(), "in the thunder root's purple");
            assertEquals(2.0F, wake.strength(), "at eight times the least speed, drawn at full strength");

            // A second toggle ends the flight. After one more tick, the same Wake object read
            // earlier reports strength 0, so a wake is kept and faded in place rather than
            // removed.
            assertTrue(YufengJue.toggle(player));
            assertFalse(player.m_150110_().f_35936_ || player.m_150110_().f_35935_, "the player lands");
            HOST.server.m_5705_(() -> true);
            assertEquals(0.0F, wake.strength(), "the wake ends and fades where it was left");
        } finally {
            client.f_91074_ = null;
            YufengJue.clear(player);
        }
    }

    @Test
    void theFrostGlideCarriesThePlayerTheWayTheyLookAndLetsThemDownSlowly() {
        ServerPlayer player = airborne(7600.5D, "练气前期", "hanti_bingqin");
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        player.m_20256_(new Vec3(0.0D, -1.0D, 0.0D));
        try {
            PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload("hanti_bingqin"));
            // 1000 − 20 = 980: the frost glide, cast as the player's active method, pays its first
            // second on cast.
            assertEquals(980, ModAttachments.getData(player).qi());
            HOST.server.m_5705_(() -> true);
            // One tick replaces the earlier downward 1 rather than adding to it. With both look
            // angles set to zero above, the whole forward 0.6 falls on z, and a sink of 0.04
            // remains.
            assertEquals(0.0D, player.m_20184_().m_82554_(new Vec3(0.0D, -0.04D, 0.6D)), 1.0E-9,
                    "along the look, sinking slowly");
            assertTrue(player.f_19864_ && player.f_19789_ == 0.0F, "sent to the client, with no fall to hurt");
            assertEquals(0x91E9FF, CultivationFlightVisuals.color(player), "icy blue");

            // The second toggle swaps the frost-flight effect for a plain slow fall, so ending the
            // glide mid-air does not drop the player. That is why the finally removes the slow
            // fall as well as the glide.
            assertTrue(HantiBingqin.toggleFrostFlight(player));
            assertFalse(player.m_21023_(ModEffects.FROST_FLIGHT.get()));
            assertTrue(player.m_21023_(MobEffects.f_19591_), "a slow fall brings the player down");
        } finally {
            HantiBingqin.clear(player);
            player.m_21195_(MobEffects.f_19591_);
        }
    }

    @Test
    void wakesKeepTheirShapeAndOnlyRealFlightLeavesOne() {
        // Twelve trail game tests run here as one JUnit case, with no level supplier passed,
        // unlike the host-driven tests above.
        run(CultivationFlightTrailGameTests::trailRecordsTurnsAndFadesWhereMovementStopped,
                CultivationFlightTrailGameTests::trailBoundsAndTeleportDoNotCreateMapSpanningRibbons,
                CultivationFlightTrailGameTests::wakeVisibilityRequiresAContinuousNonCollapsedPath,
                CultivationFlightTrailGameTests::verticalFlightBasisStaysFiniteAndDoesNotFlip,
                CultivationFlightTrailGameTests::visualDescriptorPreservesWorldIdentityColorAndStop,
                CultivationFlightTrailGameTests::onlyRealAirborneCultivationFlightReceivesElementalWake,
                CultivationFlightTrailGameTests::windAndFrostSkillLifecyclesDriveTrailsWithoutJindanFlight,
                CultivationFlightTrailGameTests::otherGrantedFlightNeedsActualFlightAndIgnoresOrdinaryFalling,
                CultivationFlightTrailGameTests::swordFlightUsesTheMountGroundStateAndEndsOnDismount,
                CultivationFlightTrailGameTests::npcAndFlyingUndeadSkillsShareTheFlightVisuals,
                CultivationFlightTrailGameTests::trailsRequireFiveTimesFlightSpeedAndStopBelowIt,
                CultivationFlightTrailGameTests::frostKeepsSpeedThresholdWhileNpcFlightAlwaysEmits);
    }
}
