/*
 * Drives the player model's pose handlers directly. The mixin is built as a model, its ModelPart
 * fields are set reflectively, and its private handlers are called by name with setupAnim's
 * arguments. The state those handlers read comes from real server paths: syncPlayerData, a forging
 * visual payload sent to the player, and a cast payload sent to the server. Each test saves the
 * shared host player's data first. A finally block restores it along with flight, the client
 * player and forging.
 */
package com.example.immortal_cultivation_mod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipEntity;
import com.example.immortal_cultivation_mod.mixin.PlayerModelMixin;
import com.example.immortal_cultivation_mod.network.ForgingVisualPayload;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The player model's poses, followed through the mixin's handlers as the host's setupAnim calls
 * them at its head and tail, with the state the server sends the client. Unmerged, the mixin is no
 * PlayerModel, so the meditation and forging seat ends at the mixin's cast of itself to one.
 */
class PlayerPoseTest {
    private static final StandInLauncher HOST = StandInLauncher.start();

    /** The mixin as merged into a model: its shadowed outer-layer parts are parts of its own. */
    private static PlayerModelMixin model() throws ReflectiveOperationException {
        PlayerModelMixin model = new PlayerModelMixin(new ModelPart()) {
        };
        // Every declared ModelPart field gets a fresh part, so handlers can read and write the
        // rotations the tests assert on.
        for (Field field : PlayerModelMixin.class.getDeclaredFields()) {
            if (field.getType() == ModelPart.class) {
                field.setAccessible(true);
                field.set(model, new ModelPart());
            }
        }
        return model;
    }

    private static void setupAnim(PlayerModelMixin model, String handler, ServerPlayer player)
            throws ReflectiveOperationException {
        // Handlers are found by exact name with setupAnim's parameter list plus a CallbackInfo, so
        // a renamed handler fails here with NoSuchMethodException.
        Method method = PlayerModelMixin.class.getDeclaredMethod(handler, LivingEntity.class, float.class,
                float.class, float.class, float.class, float.class, CallbackInfo.class);
        method.setAccessible(true);
        // The arguments are zero limb swing and amount, an age of the player's tick count plus
        // half a tick, a head yaw of 30 and a pitch of 0.
        method.invoke(model, player, 0.0F, 0.0F, player.f_19797_ + 0.5F, 30.0F, 0.0F, new CallbackInfo());
    }

    private static void assertSeated(PlayerModelMixin model, ServerPlayer player) {
        // Reflection wraps the handler's exception, so the seated pose shows up as an
        // InvocationTargetException whose cause is a ClassCastException.
        InvocationTargetException seat = assertThrows(InvocationTargetException.class,
                () -> setupAnim(model, "immortalCultivation$meditatingPose", player));
        assertInstanceOf(ClassCastException.class, seat.getCause());
    }

    private static void forging(ServerPlayer player, boolean active) {
        // The payload names the player, its dimension id twice and the origin position; active
        // switches the forging pose on or off.
        PacketDistributor.sendToPlayer(player, new ForgingVisualPayload(player.m_20148_(),
                player.m_9236_().m_46472_().m_135782_(), player.m_9236_().m_46472_().m_135782_(), BlockPos.f_121853_, active));
    }

    @Test
    void thePilotStandsFastFlightLeansInAndForgingSeatsThePlayerInstead() throws ReflectiveOperationException {
        ServerPlayer player = HOST.player;
        ModAttachments.CultivationData before = ModAttachments.getData(player);
        Minecraft client = Minecraft.m_91087_();
        client.f_91074_ = new LocalPlayer(player.m_284548_(), player.m_36316_());
        LingzhouShipEntity ship = ModEntities.LINGZHOU_SHIP.get().m_20615_(player.m_284548_());
        try {
            ModAttachments.setData(player, before.withCultivationLevel("金丹前期").withMeditating(false));
            ServerEvents.syncPlayerData(player);
            PlayerModelMixin model = model();
            // Force-riding the ship must succeed before the helm pose means anything.
            assertTrue(player.m_7998_(ship, true));
            // The riding flag is set beforehand so the helm handler clearing it is observable, and
            // the meditation handler must set it back.
            model.f_102609_ = true;
            setupAnim(model, "immortalCultivation$standAtLingzhouHelm", player);
            assertFalse(model.f_102609_, "the host's setupAnim poses the pilot standing");
            setupAnim(model, "immortalCultivation$meditatingPose", player);
            assertTrue(model.f_102609_, "and the riding flag is back afterwards");
            ship.m_146870_();
            player.m_8127_();

            // Fast flight setup: off the ground, flying at speed 0.25, then moved 0.5 along x each
            // tick for 8 ticks with a server tick and pose update each time.
            player.m_6034_(9100.5D, 100.0D, 0.5D);
            player.m_6853_(false);
            player.m_150110_().f_35935_ = true;
            player.m_150110_().m_35943_(0.25F);
            for (int tick = 0; tick < 8; tick++) {
                player.m_6034_(player.m_20185_() + 0.5D, 100.0D, 0.5D);
                HOST.server.m_5705_(() -> true);
                setupAnim(model, "immortalCultivation$meditatingPose", player);
            }
            assertEquals((float) Math.toRadians(-62.5D), model.f_102808_.f_104203_, 1.0E-6F,
                    "five ticks after the wake came the head looks along the flight");
            // With forging active, even a fresh model takes the seated path.
            forging(player, true);
            assertSeated(model(), player);
        } finally {
            forging(player, false);
            player.m_150110_().f_35935_ = false;
            player.m_150110_().m_35943_(0.05F);
            ModAttachments.setData(player, before);
            ServerEvents.syncPlayerData(player);
            client.f_91074_ = null;
        }
    }

    @Test
    void aCastSeenByTheClientsAroundRaisesTheRightArmUnlessTheCasterMeditates() throws ReflectiveOperationException {
        ServerPlayer player = HOST.player;
        ModAttachments.CultivationData before = ModAttachments.getData(player);
        try {
            // The player is set to a stage with 1,000 Qi and not meditating, then synced, before
            // the cast payload goes to the server.
            ModAttachments.setData(player, before.withCultivationLevel("练气前期").withQi(1000).withMeditating(false));
            ServerEvents.syncPlayerData(player);
            PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload("weiya"));
            // One server tick handles the cast and lets the casting state reach the clients.
            HOST.server.m_5705_(() -> true);
            assertTrue(ClientData.isPlayerCasting(player.m_20148_()), "the clients around learn that it casts");
            PlayerModelMixin model = model();
            setupAnim(model, "immortalCultivation$meditatingPose", player);
            // Casting while not meditating sets the raised arm's x rotation to -2.15 radians.
            assertEquals(-2.15F, model.f_102811_.f_104203_);

            // Once the player meditates, the seated path takes over from the cast pose.
            ModAttachments.setData(player, ModAttachments.getData(player).withMeditating(true));
            ServerEvents.syncPlayerData(player);
            assertSeated(model(), player);

            // A cast sent while meditating must leave the clients reporting that the player is not
            // casting.
            PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload("weiya"));
            HOST.server.m_5705_(() -> true);
            assertFalse(ClientData.isPlayerCasting(player.m_20148_()), "and that it stopped");
        } finally {
            ModAttachments.setData(player, before);
            ServerEvents.syncPlayerData(player);
        }
    }
}
