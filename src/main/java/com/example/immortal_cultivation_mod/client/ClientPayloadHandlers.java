package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.client.flame.FlameImpactEffects;
import com.example.immortal_cultivation_mod.combat.CombatAnimationLayers;
import com.example.immortal_cultivation_mod.forgecompat.IPayloadContext;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.example.immortal_cultivation_mod.network.FlameImpactPayload;
import com.example.immortal_cultivation_mod.network.LingzhouPayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.network.OuterSystemPayloads;
import com.example.immortal_cultivation_mod.network.WeaponUseAnimations;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;
import com.example.immortal_cultivation_mod.screen.BlockBreakingScreen;
import com.example.immortal_cultivation_mod.screen.LifeSimulationScreen;
import com.example.immortal_cultivation_mod.screen.SystemBootScreen;
import com.example.immortal_cultivation_mod.screen.TalismanMessageScreen;
import com.example.immortal_cultivation_mod.screen.WantedOrderScreen;
import com.example.immortal_cultivation_mod.screen.XuanjinScreen;

import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import net.minecraft.world.entity.player.Player;

/**
 * The client's side of the mod's clientbound payloads.
 */
public final class ClientPayloadHandlers {
    private ClientPayloadHandlers() {
    }

    /** Keeps a charged flame's impact for its aftermath in the player's level. */
    public static void handleFlameImpact(FlameImpactPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> FlameImpactEffects.add(
                context.player() == null ? null : context.player().m_9236_(), payload));
    }

    /** Shows a Xuanjin art's effect: a puff of particles where it lands. */
    public static void handleXuanjinEffect(XuanjinPayloads.ClientboundEffect payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Level level = context.player() == null ? null : context.player().m_9236_();
            if (level == null) return;
            for (int i = 0; i < 12; i++)
                level.m_7106_(ParticleTypes.f_123745_, payload.at().f_82479_ + Math.cos(i * Math.PI / 6),
                        payload.at().f_82480_, payload.at().f_82481_ + Math.sin(i * Math.PI / 6), 0, .05, 0);
        });
    }

    /** Opens the Xuanjin lantern's book. */
    public static void handleXuanjinOpen(XuanjinPayloads.ClientboundOpen payload, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.m_91087_().m_91152_(new XuanjinScreen(payload)));
    }

    /** Plays the skill clip of the weapon's family on the player who used it. */
    public static void handleWeaponUse(WeaponUseAnimations.ClientboundWeaponUsePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Level level = context.player() == null ? null : context.player().m_9236_();
            if (level == null || !(level.m_6815_(payload.entityId()) instanceof AbstractClientPlayer player)) return;
            KeyframeAnimation clip = PlayerAnimationRegistry.getAnimation(new ResourceLocation("immortal_cultivation_mod",
                    WeaponUseAnimations.fromPacket(payload.packetId()).clip));
            if (clip == null) return;
            CombatAnimationLayers layers = SwordComboAnimations.layers(player);
            layers.attach(PlayerAnimationAccess.getPlayerAnimLayer(player));
            layers.skill.setAnimation(new KeyframeAnimationPlayer(clip));
        });
    }

    /**
     * Moves the local player with the deck that carries it: x and z are a displacement, y is the
     * deck's height when the player stands on it and a displacement otherwise. The carry is
     * acknowledged, so the server stops adding it to the player's move packets.
     */
    public static void handleLingzhouCarry(LingzhouPayloads.ClientboundShipCarry payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player == null) return;
            double y = payload.grounded() ? payload.y() : player.m_20186_() + payload.y();
            player.m_6034_(player.m_20185_() + payload.x(), y, player.m_20189_() + payload.z());
            if (payload.grounded()) {
                player.m_6853_(true);
                LingzhouClientEvents.stabilizeSupportedPlayer(payload.y());
            }
            if (payload.inheritMotion()) {
                player.m_20256_(player.m_20184_().m_82520_(payload.x(), 0.0D, payload.z()));
            }
            PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundShipCarryAck(payload.entityId(), payload.sequence()));
        });
    }

    public static void handleLingzhouPilotState(LingzhouPayloads.ClientboundPilotState payload, IPayloadContext context) {
        context.enqueueWork(() -> LingzhouClientEvents.handlePilotState(payload.shipId(), payload.active()));
    }

    /** Shows the wanted order's poster. */
    public static void handleWantedOrder(ModPayloads.ClientboundOpenWantedOrderPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.m_91087_().m_91152_(new WantedOrderScreen(payload)));
    }

    /** Plays the boot log of the system just bound. */
    public static void handleSystemBound(OuterSystemPayloads.ClientboundSystemBound payload, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.m_91087_().m_91152_(new SystemBootScreen(payload.system())));
    }

    /** The life simulation's state, shown in its window, which opens when it is not open. */
    public static void handleLifeSimulationState(OuterSystemPayloads.ClientboundLifeSimulationState payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.m_91087_();
            if (!(minecraft.f_91080_ instanceof LifeSimulationScreen)) minecraft.m_91152_(new LifeSimulationScreen());
            ((LifeSimulationScreen) minecraft.f_91080_).show(payload.life());
        });
    }

    /** Keeps the terrain-damage choices the server holds, and shows them in their screen when it is open. */
    public static void handleBlockBreaking(CombatPayloads.ClientboundBlockBreakingPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ClientData.setBlockBreakingMask(payload.disabledMask());
            if (Minecraft.m_91087_().f_91080_ instanceof BlockBreakingScreen screen) {
                screen.m_6575_(Minecraft.m_91087_(), screen.f_96543_, screen.f_96544_);
            }
        });
    }

    /** Opens a message talisman's screen. */
    public static void openTalismanMessage(boolean longRange) {
        Minecraft.m_91087_().m_91152_(new TalismanMessageScreen(longRange));
    }
}
