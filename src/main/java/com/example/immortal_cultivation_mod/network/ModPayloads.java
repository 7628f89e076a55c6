/*
 * Registers the mod's general payloads under version "1" and defines the records for cultivation
 * sync, casting state, spell casts, key actions and wanted orders. It also registers payloads
 * defined elsewhere: the outer system's three and FlameImpactPayload. Each server-bound handler
 * runs its work through enqueueWork and acts only when the sender is a ServerPlayer. Some
 * client-bound payloads go straight to ClientPayloadHandlers, while others update ClientData.
 * isDebugEyeEnabled reads the flag that DebugEyePayloads stores.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.ClientPayloadHandlers;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.spell.SpellCasting;
import com.example.immortal_cultivation_mod.system.LifeSimulationSystem;
import com.example.immortal_cultivation_mod.system.OuterSystemData;
import com.example.immortal_cultivation_mod.system.OuterSystemType;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The mod's general payloads.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModPayloads {
    private ModPayloads() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // ClientData.update gets the UUID along with the data, so the stored data is keyed by the
        // payload's player.
        event.registrar("1").playToClient(ClientboundSyncCultivationPayload.TYPE,
                ClientboundSyncCultivationPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientData.update(payload.player(), payload.data())));
        // The spell id is passed to SpellCasting.cast exactly as the client sent it, with no check
        // made here.
        event.registrar("1").playToServer(ServerboundCastSpellPayload.TYPE, ServerboundCastSpellPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        SpellCasting.cast(player, payload.spellId());
                    }
                }));
        event.registrar("1").playToServer(ServerboundPlayerActionPayload.TYPE, ServerboundPlayerActionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // The action string picks the branch; any string other than the three
                        // named ones falls to the empty default and changes nothing.
                        switch (payload.action()) {
                            case "meditate" -> {
                                // Meditation is a toggle. The stored data is read, its flag is
                                // inverted through withMeditating, and the result is written back,
                                // so a meditating player who sends "meditate" stops. The sync that
                                // follows tells the client the new state.
                                ModAttachments.setData(player, ModAttachments.getData(player)
                                        .withMeditating(!ModAttachments.getData(player).isMeditating()));
                                ServerEvents.syncPlayerData(player);
                            }
                            case "breakthrough" -> ServerEvents.playerBreakthrough(player);
                            case "read_guidance" -> DaoGuidanceSystem.read(player);
                            default -> { }
                        }
                    }
                }));
        // These handlers are given straight to ClientPayloadHandlers, which receives the context
        // itself; no enqueueWork wraps them here.
        event.registrar("1").playToClient(ClientboundOpenWantedOrderPayload.TYPE,
                ClientboundOpenWantedOrderPayload.STREAM_CODEC, ClientPayloadHandlers::handleWantedOrder);
        event.registrar("1").playToClient(OuterSystemPayloads.ClientboundSystemBound.TYPE,
                OuterSystemPayloads.ClientboundSystemBound.STREAM_CODEC, ClientPayloadHandlers::handleSystemBound);
        event.registrar("1").playToServer(OuterSystemPayloads.ServerboundLifeSimulationAction.TYPE,
                OuterSystemPayloads.ServerboundLifeSimulationAction.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // The action is applied first. The state goes back only if the player's
                        // outer system is the life simulation, so a player bound to another
                        // system, or to none, gets no reply.
                        LifeSimulationSystem.handleAction(player, payload.action());
                        if (OuterSystemData.type(player) == OuterSystemType.LIFE_SIMULATION) {
                            // The reply carries only the sub-tag under LifeSimulationSystem.KEY,
                            // not the player's whole outer system data.
                            PacketDistributor.sendToPlayer(player, new OuterSystemPayloads.ClientboundLifeSimulationState(
                                    OuterSystemData.read(player).m_128469_(LifeSimulationSystem.KEY)));
                        }
                    }
                }));
        event.registrar("1").playToClient(OuterSystemPayloads.ClientboundLifeSimulationState.TYPE,
                OuterSystemPayloads.ClientboundLifeSimulationState.STREAM_CODEC, ClientPayloadHandlers::handleLifeSimulationState);
        // Decoding calls FlameImpactPayload's compact constructor, so an impact outside the world,
        // with an unknown flame or with a negative state id fails while being read, before
        // handleFlameImpact sees it.
        event.registrar("1").playToClient(FlameImpactPayload.TYPE, FlameImpactPayload.CODEC,
                ClientPayloadHandlers::handleFlameImpact);
        // The casting flag is stored per player UUID, so the client can hold it for players other
        // than its own.
        event.registrar("1").playToClient(ClientboundCastingPayload.TYPE, ClientboundCastingPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientData.setPlayerCasting(payload.player(), payload.casting())));
    }

    /**
     * Only an operator (permission level 2) who has switched the eye on sees the diagnostics; the
     * switch alone, which a client could set, is not enough.
     */
    public static boolean isDebugEyeEnabled(ServerPlayer player) {
        // This key is the one the toggle handler in DebugEyePayloads writes. The operator test is
        // repeated on every call, not only when the switch was set.
        return player.m_20310_(2) && player.getPersistentData().m_128471_("ImmortalCultivationDebugEyeEnabled");
    }

    /**
     * A player's cultivation data, sent to that player's client.
     */
    public record ClientboundSyncCultivationPayload(UUID player, ModAttachments.CultivationData data)
            implements CustomPacketPayload {
        public static final Type<ClientboundSyncCultivationPayload> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "sync_cultivation"));
        public static final StreamCodec<FriendlyByteBuf, ClientboundSyncCultivationPayload> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.m_130077_(payload.player());
                    // The data goes through its Codec into NBT and is sent as a compound tag.
                    // getOrThrow(false, ...) throws when encoding fails, and its error callback
                    // does nothing, so a failed encode throws instead of sending partial data.
                    buffer.m_130079_((CompoundTag) ModAttachments.CultivationData.CODEC
                            .encodeStart(NbtOps.f_128958_, payload.data()).getOrThrow(false, message -> { }));
                }, buffer -> new ClientboundSyncCultivationPayload(buffer.m_130259_(),
                        ModAttachments.CultivationData.CODEC.parse(NbtOps.f_128958_, buffer.m_130260_())
                                .getOrThrow(false, message -> { })));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Whether a player casts, for the clients around it to show; see SpellCasting.
     */
    public record ClientboundCastingPayload(UUID player, boolean casting) implements CustomPacketPayload {
        public static final Type<ClientboundCastingPayload> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "casting"));
        public static final StreamCodec<FriendlyByteBuf, ClientboundCastingPayload> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    // UUID, then flag; the reader takes them in the same order.
                    buffer.m_130077_(payload.player());
                    buffer.writeBoolean(payload.casting());
                }, buffer -> new ClientboundCastingPayload(buffer.m_130259_(), buffer.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A spell the player casts, by id; see SpellCasting.
     */
    public record ServerboundCastSpellPayload(String spellId) implements CustomPacketPayload {
        public static final Type<ServerboundCastSpellPayload> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "cast_spell"));
        /**
         * The payload is a single string, written and read with nothing around it.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundCastSpellPayload> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> buffer.m_130070_(payload.spellId()),
                        buffer -> new ServerboundCastSpellPayload(buffer.m_130277_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A key's action: "meditate" starts or ends the player's meditation, "breakthrough" tries the
     * breakthrough (see ServerEvents.playerBreakthrough), "read_guidance" reads the Dao guidance.
     */
    public record ServerboundPlayerActionPayload(String action) implements CustomPacketPayload {
        public static final Type<ServerboundPlayerActionPayload> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "player_action"));
        /**
         * The payload is a single string; the handler in register compares it against "meditate",
         * "breakthrough" and "read_guidance".
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundPlayerActionPayload> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> buffer.m_130070_(payload.action()),
                        buffer -> new ServerboundPlayerActionPayload(buffer.m_130277_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Opens a wanted order on the client: the wanted cultivator's skin, name and realm, and the
     * reward's item description id and count.
     */
    public record ClientboundOpenWantedOrderPayload(String skin, String name, String realm, String reward,
            int count) implements CustomPacketPayload {
        public static final Type<ClientboundOpenWantedOrderPayload> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "open_wanted_order"));
        /**
         * Four strings and then the count, read back in that order. The reader's constructor
         * arguments run left to right, so skin, name, realm and reward keep their places.
         */
        public static final StreamCodec<FriendlyByteBuf, ClientboundOpenWantedOrderPayload> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.m_130070_(payload.skin());
                    buffer.m_130070_(payload.name());
                    buffer.m_130070_(payload.realm());
                    buffer.m_130070_(payload.reward());
                    buffer.m_130130_(payload.count());
                }, buffer -> new ClientboundOpenWantedOrderPayload(buffer.m_130277_(), buffer.m_130277_(),
                        buffer.m_130277_(), buffer.m_130277_(), buffer.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
