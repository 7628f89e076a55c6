/*
 * Carries one player's forging state to clients. The codec sends the player's UUID, the player's
 * dimension, the forge's dimension, the forge position and the active flag. The nested
 * Registration then hands each received payload to ForgingVisualState.update on the client's game
 * thread.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.ForgingVisualState;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tells a player's client that the player stands at a ding's forge (active) or has left it: the
 * player, the player's dimension, and the forge's dimension and position.
 */
public record ForgingVisualPayload(UUID player, ResourceLocation dimension, ResourceLocation forgeDimension, BlockPos forge,
        boolean active) implements CustomPacketPayload {
    public static final Type<ForgingVisualPayload> TYPE = new Type<>(new ResourceLocation("immortal_cultivation_mod", "forging_visual"));
    public static final StreamCodec<FriendlyByteBuf, ForgingVisualPayload> CODEC = StreamCodec.of((buffer, payload) -> {
        buffer.m_130077_(payload.player());
        buffer.m_130085_(payload.dimension());
        buffer.m_130085_(payload.forgeDimension());
        // The forge position goes out as a single long, and the reader turns that long back into a
        // BlockPos.
        buffer.writeLong(payload.forge().m_121878_());
        buffer.writeBoolean(payload.active());
    }, buffer -> new ForgingVisualPayload(buffer.m_130259_(), buffer.m_130281_(), buffer.m_130281_(),
            BlockPos.m_122022_(buffer.readLong()), buffer.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The record carries no subscriber annotation of its own, so this nested class registers it on
     * the mod bus.
     */
    @Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // Registered only as client-bound, under version "1"; the update runs through
            // enqueueWork.
            event.registrar("1").playToClient(TYPE, CODEC,
                    (payload, context) -> context.enqueueWork(() -> ForgingVisualState.update(payload)));
        }
    }
}
