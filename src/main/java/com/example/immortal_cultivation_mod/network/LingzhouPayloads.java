/*
 * Defines the network messages for the lingzhou ship feature and registers them on one channel.
 * There are seven client-to-server records and two server-to-client records. Each record pairs a
 * namespaced TYPE with a StreamCodec that writes and reads its fields in the same order. When the
 * registration event fires, LingzhouPayloadsHandler registers every pair, sending client-bound
 * ones to ClientPayloadHandlers and server-bound ones to its private handlers. Each server handler
 * passes its work to context.enqueueWork, requires the sender to be a ServerPlayer, then finds
 * either the player's open LingzhouCoreMenu or the ship entity by id and calls into it; input that
 * fails a check is dropped.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.ClientPayloadHandlers;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.IPayloadContext;
import com.example.immortal_cultivation_mod.forgecompat.PayloadRegistrar;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouEvents;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipEntity;
import com.example.immortal_cultivation_mod.screen.LingzhouCoreMenu;
import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

public final class LingzhouPayloads {
    private static final Logger LOGGER = LogUtils.getLogger();

    private LingzhouPayloads() {
    }

    /**
     * Builds a payload type in the immortal_cultivation_mod namespace, so the path is the only
     * distinguishing part and each record below passes its own path.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payloadType(String path) {
        return new CustomPacketPayload.Type<>(new ResourceLocation("immortal_cultivation_mod", path));
    }

    /**
     * Carries one action code to whatever LingzhouCoreMenu the sender has open; nothing here
     * range-checks the code, and performAction receives it exactly as sent.
     */
    public record ServerboundCoreAction(int action) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundCoreAction> TYPE = payloadType("lingzhou_core_action");
        /**
         * The decoder must read fields in exactly the order the encoder writes them, as in every
         * codec in this class, so adding or reordering a field means changing both lambdas
         * together.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundCoreAction> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> buffer.m_130130_(payload.action()),
                buffer -> new ServerboundCoreAction(buffer.m_130242_()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Pilot key state for one ship, sent from the client with the ship's entity id and an exit
     * request alongside the six movement keys.
     */
    public record ServerboundPilotInput(
            int shipId,
            boolean forward,
            boolean back,
            boolean left,
            boolean right,
            boolean up,
            boolean down,
            boolean exit) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundPilotInput> TYPE = payloadType("lingzhou_pilot_input");
        public static final StreamCodec<FriendlyByteBuf, ServerboundPilotInput> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    buffer.m_130130_(payload.shipId);
                    // Packs the seven booleans into one byte, one bit each: for example forward,
                    // up and exit give 1 | 16 | 64 = 81. Bit 128 is never set, and the decoder
                    // never looks at it.
                    int flags = (payload.forward ? 1 : 0)
                            | (payload.back ? 2 : 0)
                            | (payload.left ? 4 : 0)
                            | (payload.right ? 8 : 0)
                            | (payload.up ? 16 : 0)
                            | (payload.down ? 32 : 0)
                            | (payload.exit ? 64 : 0);
                    buffer.writeByte(flags);
                },
                buffer -> {
                    int shipId = buffer.m_130242_();
                    // Read as unsigned so the masks test values from 0 to 255; each mask undoes
                    // one bit, so 81 decodes to forward, up and exit true and the other four
                    // false.
                    int flags = buffer.readUnsignedByte();
                    return new ServerboundPilotInput(
                            shipId,
                            (flags & 1) != 0,
                            (flags & 2) != 0,
                            (flags & 4) != 0,
                            (flags & 8) != 0,
                            (flags & 16) != 0,
                            (flags & 32) != 0,
                            (flags & 64) != 0);
                });

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries a signed step count that the handler passes unchanged, with the sender, to the
     * ship's adjustSpeed.
     */
    public record ServerboundAdjustShipSpeed(int shipId, int steps) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundAdjustShipSpeed> TYPE = payloadType("lingzhou_adjust_speed");
        public static final StreamCodec<FriendlyByteBuf, ServerboundAdjustShipSpeed> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    buffer.m_130130_(payload.shipId());
                    buffer.m_130130_(payload.steps());
                },
                buffer -> new ServerboundAdjustShipSpeed(buffer.m_130242_(), buffer.m_130242_()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Coordinates travel as fixed four-byte ints; when cancel is true the handler ignores them and
     * cancels autopilot instead.
     */
    public record ServerboundAutopilotTarget(int x, int y, int z, boolean cancel) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundAutopilotTarget> TYPE = payloadType("lingzhou_autopilot_target");
        public static final StreamCodec<FriendlyByteBuf, ServerboundAutopilotTarget> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    buffer.writeInt(payload.x());
                    buffer.writeInt(payload.y());
                    buffer.writeInt(payload.z());
                    buffer.writeBoolean(payload.cancel());
                },
                buffer -> new ServerboundAutopilotTarget(buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Asks the server to treat a click on the ship as an attack or as a use with the hand given by
     * its ordinal.
     */
    public record ServerboundShipInteraction(int entityId, boolean attack, int handOrdinal)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundShipInteraction> TYPE =
                payloadType("lingzhou_ship_interaction");
        public static final StreamCodec<FriendlyByteBuf, ServerboundShipInteraction> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    buffer.m_130130_(payload.entityId());
                    buffer.writeBoolean(payload.attack());
                    // Only the low eight bits of handOrdinal are written and read back unsigned,
                    // so the server sees 0 to 255; a value such as -1 arrives as 255 and is then
                    // rejected by the bounds check in handleShipInteraction.
                    buffer.writeByte(payload.handOrdinal());
                },
                buffer -> new ServerboundShipInteraction(
                        buffer.m_130242_(),
                        buffer.readBoolean(),
                        buffer.readUnsignedByte()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * localPos holds a BlockPos packed into a long; the handler rebuilds it with
     * BlockPos.m_122022_ before passing it on.
     */
    public record ServerboundShipMining(int entityId, long localPos, boolean active) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundShipMining> TYPE =
                payloadType("lingzhou_ship_mining");
        public static final StreamCodec<FriendlyByteBuf, ServerboundShipMining> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    buffer.m_130130_(payload.entityId());
                    buffer.writeLong(payload.localPos());
                    buffer.writeBoolean(payload.active());
                },
                buffer -> new ServerboundShipMining(
                        buffer.m_130242_(),
                        buffer.readLong(),
                        buffer.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client-to-server record with the same entityId and sequence fields as ClientboundShipCarry;
     * the handler hands the sequence to acknowledgePlayerCarry for that ship.
     */
    public record ServerboundShipCarryAck(int entityId, int sequence) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundShipCarryAck> TYPE =
                payloadType("lingzhou_ship_carry_ack");
        public static final StreamCodec<FriendlyByteBuf, ServerboundShipCarryAck> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    buffer.m_130130_(payload.entityId());
                    buffer.m_130130_(payload.sequence());
                },
                buffer -> new ServerboundShipCarryAck(buffer.m_130242_(), buffer.m_130242_()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server-to-client record with an entity id, a sequence number, a position and two flags,
     * handled on the client by ClientPayloadHandlers.handleLingzhouCarry.
     */
    public record ClientboundShipCarry(
            int entityId,
            int sequence,
            double x,
            double y,
            double z,
            boolean grounded,
            boolean inheritMotion) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClientboundShipCarry> TYPE =
                payloadType("lingzhou_ship_carry");
        public static final StreamCodec<FriendlyByteBuf, ClientboundShipCarry> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    buffer.m_130130_(payload.entityId());
                    buffer.m_130130_(payload.sequence());
                    buffer.writeDouble(payload.x());
                    buffer.writeDouble(payload.y());
                    buffer.writeDouble(payload.z());
                    buffer.writeBoolean(payload.grounded());
                    buffer.writeBoolean(payload.inheritMotion());
                },
                buffer -> new ClientboundShipCarry(
                        buffer.m_130242_(),
                        buffer.m_130242_(),
                        buffer.readDouble(),
                        buffer.readDouble(),
                        buffer.readDouble(),
                        buffer.readBoolean(),
                        buffer.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Tells the client whether piloting of the given ship is active;
     * ClientPayloadHandlers.handleLingzhouPilotState receives it after decoding.
     */
    public record ClientboundPilotState(int shipId, boolean active) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClientboundPilotState> TYPE = payloadType("lingzhou_pilot_state");
        public static final StreamCodec<FriendlyByteBuf, ClientboundPilotState> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    buffer.m_130130_(payload.shipId());
                    buffer.writeBoolean(payload.active());
                },
                buffer -> new ClientboundPilotState(buffer.m_130242_(), buffer.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Subscribed on the MOD event bus, so Forge invokes the static register method without
     * creating an instance; the private constructor prevents one being made.
     */
    @Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class LingzhouPayloadsHandler {
        private LingzhouPayloadsHandler() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // All nine payloads go on the single registrar obtained for "lingzhou-2".
            PayloadRegistrar registrar = event.registrar("lingzhou-2");

            // Each server-bound TYPE is tied to its codec and to one private handler in this
            // class, so a new server-bound record needs its own line here as well as its handler.
            registrar.playToServer(ServerboundCoreAction.TYPE, ServerboundCoreAction.STREAM_CODEC, LingzhouPayloadsHandler::handleCoreAction);
            registrar.playToServer(ServerboundPilotInput.TYPE, ServerboundPilotInput.STREAM_CODEC, LingzhouPayloadsHandler::handlePilotInput);
            registrar.playToServer(ServerboundAdjustShipSpeed.TYPE, ServerboundAdjustShipSpeed.STREAM_CODEC, LingzhouPayloadsHandler::handleAdjustShipSpeed);
            registrar.playToServer(ServerboundAutopilotTarget.TYPE, ServerboundAutopilotTarget.STREAM_CODEC, LingzhouPayloadsHandler::handleAutopilotTarget);
            registrar.playToServer(ServerboundShipInteraction.TYPE, ServerboundShipInteraction.STREAM_CODEC, LingzhouPayloadsHandler::handleShipInteraction);
            registrar.playToServer(ServerboundShipMining.TYPE, ServerboundShipMining.STREAM_CODEC, LingzhouPayloadsHandler::handleShipMining);
            registrar.playToServer(ServerboundShipCarryAck.TYPE, ServerboundShipCarryAck.STREAM_CODEC, LingzhouPayloadsHandler::handleShipCarryAck);
            // Client-bound payloads are not handled in this class but delegated through lambdas to
            // ClientPayloadHandlers.
            registrar.playToClient(ClientboundShipCarry.TYPE, ClientboundShipCarry.STREAM_CODEC,
                    (payload, context) -> ClientPayloadHandlers.handleLingzhouCarry(payload, context));
            registrar.playToClient(ClientboundPilotState.TYPE, ClientboundPilotState.STREAM_CODEC,
                    (payload, context) -> ClientPayloadHandlers.handleLingzhouPilotState(payload, context));
            LOGGER.debug("[LingzhouDebug] network payloads registered");
        }

        /**
         * Acts only when the sender is a ServerPlayer whose f_36096_ is a LingzhouCoreMenu; any
         * other state drops the action without logging.
         */
        private static void handleCoreAction(ServerboundCoreAction payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player && player.f_36096_ instanceof LingzhouCoreMenu menu) {
                    menu.performAction(player, payload.action());
                }
            });
        }

        private static void handlePilotInput(ServerboundPilotInput payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (!(context.player() instanceof ServerPlayer player)) {
                    return;
                }
                // Looks the ship up by id through player.m_9236_(); an id that finds nothing, or
                // finds an entity that is not a LingzhouShipEntity, is logged as a warning and
                // ignored.
                if (!(player.m_9236_().m_6815_(payload.shipId()) instanceof LingzhouShipEntity ship)) {
                    LOGGER.warn("[LingzhouDebug] server input rejected: player={} ship={} missing",
                            player.m_36316_().getName(), payload.shipId());
                    return;
                }

                // The ship decides whether this player may pilot it; the result is computed before
                // logging so that rejected packets also appear in the debug output.
                boolean accepted = ship.acceptsPilotInput(player);
                // Limits the debug line to packets that arrive when player.f_19797_ is a multiple
                // of 20, while an exit packet is logged every time.
                if (player.f_19797_ % 20 == 0 || payload.exit()) {
                    LOGGER.debug("[LingzhouDebug] server packet player={} ship={} accepted={} core={} F={} B={} L={} R={} U={} D={} exit={}",
                            player.m_36316_().getName(), payload.shipId(), accepted, ship.coreActive(),
                            payload.forward(), payload.back(), payload.left(), payload.right(),
                            payload.up(), payload.down(), payload.exit());
                }
                if (!accepted) {
                    return;
                }

                // Exit is handled even when the core is inactive; movement keys reach
                // setPilotInput only while coreActive() is true and are otherwise discarded.
                if (payload.exit()) {
                    // Exit position and ship velocity are read before endPiloting runs, so the
                    // values used afterwards are those from before piloting ended; the position
                    // goes to m_6034_ and the velocity to m_20256_ on the player.
                    Vec3 exitPosition = ship.helmExitPosition();
                    Vec3 shipVelocity = ship.m_20184_();
                    // Piloting ends before the player stops riding the ship.
                    ship.endPiloting(player);
                    LingzhouEvents.allowDismount(player);
                    player.m_8127_();
                    player.m_6034_(exitPosition.f_82479_, exitPosition.f_82480_, exitPosition.f_82481_);
                    player.m_20256_(shipVelocity);
                } else if (ship.coreActive()) {
                    ship.setPilotInput(payload.forward(), payload.back(), payload.left(), payload.right(), payload.up(), payload.down());
                }
            });
        }

        /**
         * Requires only a ServerPlayer and a ship entity with that id; any check on who may change
         * the speed is left to adjustSpeed.
         */
        private static void handleAdjustShipSpeed(ServerboundAdjustShipSpeed payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player
                        && player.m_9236_().m_6815_(payload.shipId()) instanceof LingzhouShipEntity ship) {
                    ship.adjustSpeed(player, payload.steps());
                }
            });
        }

        /**
         * Goes through the open LingzhouCoreMenu rather than a ship id; cancel takes priority,
         * otherwise the coordinates are passed on as received.
         */
        private static void handleAutopilotTarget(ServerboundAutopilotTarget payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player && player.f_36096_ instanceof LingzhouCoreMenu menu) {
                    if (payload.cancel()) {
                        menu.cancelAutopilot(player);
                    } else {
                        menu.setAutopilotTarget(player, payload.x(), payload.y(), payload.z());
                    }
                }
            });
        }

        private static void handleShipInteraction(ServerboundShipInteraction payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player
                        && player.m_9236_().m_6815_(payload.entityId()) instanceof LingzhouShipEntity ship) {
                    // An attack request never reaches the hand check and returns right after
                    // attackVirtual.
                    if (payload.attack()) {
                        ship.attackVirtual(player);
                        return;
                    }
                    InteractionHand[] hands = InteractionHand.values();
                    // Indexes InteractionHand.values(), which has two entries, so only ordinals 0
                    // and 1 reach interactVirtual and any other value does nothing.
                    if (payload.handOrdinal() >= 0 && payload.handOrdinal() < hands.length) {
                        ship.interactVirtual(player, hands[payload.handOrdinal()]);
                    }
                }
            });
        }

        private static void handleShipMining(ServerboundShipMining payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player
                        && player.m_9236_().m_6815_(payload.entityId()) instanceof LingzhouShipEntity ship) {
                    // The client's active flag is forwarded unchanged, so both continuing and
                    // stopping a dig go through continueVirtualMining with the rebuilt local
                    // position.
                    ship.continueVirtualMining(
                            player,
                            BlockPos.m_122022_(payload.localPos()),
                            payload.active());
                }
            });
        }

        /**
         * Hands the acknowledged sequence number to the ship for this player; an entity id that no
         * longer resolves to a LingzhouShipEntity is ignored by the instanceof check.
         */
        private static void handleShipCarryAck(ServerboundShipCarryAck payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player
                        && player.m_9236_().m_6815_(payload.entityId()) instanceof LingzhouShipEntity ship) {
                    ship.acknowledgePlayerCarry(player, payload.sequence());
                }
            });
        }
    }
}
