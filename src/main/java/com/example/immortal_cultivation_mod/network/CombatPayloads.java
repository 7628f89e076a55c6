/*
 * Registers four payload types on the combat-1 channel: three sent by the client and one sent back
 * by the server. Server-bound handlers queue their work onto the main thread, then change the
 * sender's stored settings through QiInfusedWeapon or BlockBreakingSettings; the two settings
 * payloads end by calling syncBlockBreaking, so the client's copy of the disabled mask follows the
 * server's. The weapon-Qi payload sends nothing back. Each record pairs a type id with a codec
 * that writes and reads its fields in the same order.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.ClientPayloadHandlers;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The player's weapon-Qi commands: the three outward-Qi settings, one injection into the held
 * weapon, and the auto channel; and the terrain-damage categories the player switches off, which
 * the server sends back after each change and at login.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CombatPayloads {
    private CombatPayloads() {
    }

    /**
     * Runs on the mod event bus; all four types share the one registrar, so they belong to the
     * same channel.
     */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        var registrar = event.registrar("combat-1");
        registrar.playToServer(ServerboundSetOutwardQiPayload.TYPE, ServerboundSetOutwardQiPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // All three settings are overwritten from one packet, so the client must send
                    // its full current choice each time, not only the one it changed.
                    QiInfusedWeapon.setOutwardQiRelease(context.player(), payload.release());
                    QiInfusedWeapon.setOutwardQiBlockBreaking(context.player(), payload.blockBreaking());
                    QiInfusedWeapon.setOutwardQiAutoFit(context.player(), payload.autoFit());
                    // Sent last, so the mask the client receives is read after all three setters
                    // have run.
                    syncBlockBreaking(context.player());
                }));
        registrar.playToServer(ServerboundBlockBreakingPayload.TYPE, ServerboundBlockBreakingPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // The int from the client goes to BlockBreakingSettings as read; the sync
                    // after it reports back the mask the server then holds.
                    BlockBreakingSettings.setDisabledMask(context.player(), payload.disabledMask());
                    syncBlockBreaking(context.player());
                }));
        // Handled by ClientPayloadHandlers.handleBlockBreaking, which receives the mask sent by
        // syncBlockBreaking.
        registrar.playToClient(ClientboundBlockBreakingPayload.TYPE, ClientboundBlockBreakingPayload.STREAM_CODEC,
                ClientPayloadHandlers::handleBlockBreaking);
        registrar.playToServer(ServerboundWeaponQiPayload.TYPE, ServerboundWeaponQiPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // autoChannel picks the action: true sets the auto channel to enabled, false
                    // injects once and ignores enabled; e.g. (false, true) is one injection.
                    if (payload.autoChannel()) {
                        QiInfusedWeapon.setAutoChannel(context.player(), payload.enabled());
                    } else {
                        QiInfusedWeapon.inject(context.player());
                    }
                }));
    }

    /** Sends the player's terrain-damage categories switched off to their client. */
    public static void syncBlockBreaking(Player player) {
        // A client-side Player is skipped silently, so calling this on the client sends nothing.
        if (player instanceof ServerPlayer server) {
            PacketDistributor.sendToPlayer(server, new ClientboundBlockBreakingPayload(BlockBreakingSettings.disabledMask(player)));
        }
    }

    /** Whether attacks release outward Qi, whether it may break terrain, and whether it fits the space. */
    public record ServerboundSetOutwardQiPayload(boolean release, boolean blockBreaking, boolean autoFit)
            implements CustomPacketPayload {
        public static final Type<ServerboundSetOutwardQiPayload> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "set_outward_qi"));
        public static final StreamCodec<FriendlyByteBuf, ServerboundSetOutwardQiPayload> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    // Writes three booleans in field order; the reader below reads them back in
                    // the same order, so reordering either side would mix the flags up.
                    buffer.writeBoolean(payload.release());
                    buffer.writeBoolean(payload.blockBreaking());
                    buffer.writeBoolean(payload.autoFit());
                }, buffer -> new ServerboundSetOutwardQiPayload(buffer.readBoolean(), buffer.readBoolean(),
                        buffer.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The terrain-damage categories the player switches off (see BlockBreakingSettings). */
    public record ServerboundBlockBreakingPayload(int disabledMask) implements CustomPacketPayload {
        public static final Type<ServerboundBlockBreakingPayload> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "block_breaking"));
        /**
         * The mask goes as a fixed four-byte int, not a varint, matching readInt on the other
         * side.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundBlockBreakingPayload> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> buffer.writeInt(payload.disabledMask()),
                        buffer -> new ServerboundBlockBreakingPayload(buffer.readInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The terrain-damage categories the server holds switched off for the player. */
    public record ClientboundBlockBreakingPayload(int disabledMask) implements CustomPacketPayload {
        public static final Type<ClientboundBlockBreakingPayload> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "block_breaking_state"));
        /**
         * Same layout as the server-bound mask: one int.
         */
        public static final StreamCodec<FriendlyByteBuf, ClientboundBlockBreakingPayload> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> buffer.writeInt(payload.disabledMask()),
                        buffer -> new ClientboundBlockBreakingPayload(buffer.readInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One injection into the held weapon, or with autoChannel set, the auto channel turned on or off. */
    public record ServerboundWeaponQiPayload(boolean autoChannel, boolean enabled) implements CustomPacketPayload {
        public static final Type<ServerboundWeaponQiPayload> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "weapon_qi"));
        public static final StreamCodec<FriendlyByteBuf, ServerboundWeaponQiPayload> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.writeBoolean(payload.autoChannel());
                    buffer.writeBoolean(payload.enabled());
                }, buffer -> new ServerboundWeaponQiPayload(buffer.readBoolean(), buffer.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
