/*
 * Declares the Xuanjin beast's four payloads and registers them together under "xuanjin-1". The
 * two sent to the client go to ClientPayloadHandlers. The two sent to the server go to
 * XuanjinInterface as queued work, once the sender is known to be a ServerPlayer. ClientboundOpen
 * carries a session UUID with a CompoundTag view, and ServerboundAction sends a session UUID back
 * with each click. ServerboundCast carries nothing, so XuanjinInterface.castSelected decides the
 * art from the player alone.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.ClientPayloadHandlers;
import com.example.immortal_cultivation_mod.companion.XuanjinInterface;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Xuanjin beast's payloads: the effects of its arts, its lantern's book opened on the client,
 * the book's clicks and the world click that casts the chosen art.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class XuanjinPayloads {
    private XuanjinPayloads() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The client handlers are passed on as method references, so any queuing they need happens
        // inside them. The server handlers wrap their work in context.enqueueWork here.
        event.registrar("xuanjin-1")
                .playToClient(ClientboundEffect.TYPE, ClientboundEffect.CODEC, ClientPayloadHandlers::handleXuanjinEffect)
                .playToClient(ClientboundOpen.TYPE, ClientboundOpen.CODEC, ClientPayloadHandlers::handleXuanjinOpen)
                .playToServer(ServerboundAction.TYPE, ServerboundAction.CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            // The session and action string reach XuanjinInterface.action exactly
                            // as sent; matching them to an open book is done there.
                            if (context.player() instanceof ServerPlayer player)
                                XuanjinInterface.action(player, payload.session(), payload.action());
                        }))
                .playToServer(ServerboundCast.TYPE, ServerboundCast.CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            if (context.player() instanceof ServerPlayer player) XuanjinInterface.castSelected(player);
                        }));
    }

    /** The look of an art. */
    public enum EffectKind { BITE, CLAW, ROAR, TAILS, DEVOUR, VORTEX, RETURN, REFINE, DASH }

    /** An art's effect on the entity, at a place, for so many ticks. */
    public record ClientboundEffect(int entityId, EffectKind kind, Vec3 at, int ticks) implements CustomPacketPayload {
        public static final Type<ClientboundEffect> TYPE = new Type<>(new ResourceLocation("immortal_cultivation_mod", "xuanjin_effect"));
        public static final StreamCodec<FriendlyByteBuf, ClientboundEffect> CODEC = StreamCodec.of((buffer, payload) -> {
            buffer.m_130130_(payload.entityId());
            // The kind goes as its ordinal and is read back through EffectKind.values(), so the
            // constants' order is part of the format. ROAR travels as 2, and inserting a constant
            // before it would make a reader with the other order show a different art.
            buffer.m_130130_(payload.kind().ordinal());
            SpellVfxPayloads.writeVec(buffer, payload.at());
            buffer.m_130130_(payload.ticks());
        }, buffer -> new ClientboundEffect(buffer.m_130242_(), EffectKind.values()[buffer.m_130242_()],
                SpellVfxPayloads.readVec(buffer), buffer.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Opens the lantern's book with its session and what it shows. */
    public record ClientboundOpen(UUID session, CompoundTag view) implements CustomPacketPayload {
        public static final Type<ClientboundOpen> TYPE = new Type<>(new ResourceLocation("immortal_cultivation_mod", "xuanjin_open"));
        public static final StreamCodec<FriendlyByteBuf, ClientboundOpen> CODEC = StreamCodec.of((buffer, payload) -> {
            // Session UUID first, then the view tag, read back in that order.
            buffer.m_130077_(payload.session());
            buffer.m_130079_(payload.view());
        }, buffer -> new ClientboundOpen(buffer.m_130259_(), buffer.m_130260_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A click in the book of the session. */
    public record ServerboundAction(UUID session, String action) implements CustomPacketPayload {
        public static final Type<ServerboundAction> TYPE = new Type<>(new ResourceLocation("immortal_cultivation_mod", "xuanjin_action"));
        public static final StreamCodec<FriendlyByteBuf, ServerboundAction> CODEC = StreamCodec.of((buffer, payload) -> {
            // Session UUID first, then the action string, read back in that order.
            buffer.m_130077_(payload.session());
            buffer.m_130070_(payload.action());
        }, buffer -> new ServerboundAction(buffer.m_130259_(), buffer.m_130277_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A left click in the world with the lantern in hand. */
    public record ServerboundCast() implements CustomPacketPayload {
        public static final Type<ServerboundCast> TYPE = new Type<>(new ResourceLocation("immortal_cultivation_mod", "xuanjin_cast"));
        /**
         * Writes and reads no bytes: receiving this payload type is the whole message, and each
         * decode builds a new empty record.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundCast> CODEC = StreamCodec.of((buffer, payload) -> { },
                buffer -> new ServerboundCast());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
