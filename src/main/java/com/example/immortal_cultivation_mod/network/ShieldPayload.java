/*
 * Sends the amount left of a player's shield from the server to that player's client as one float.
 * The client handler passes it to ClientData.setShieldAmount through context.enqueueWork. The
 * payload is registered under the registrar string "1", and the codec's single float is the whole
 * format.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tells a player's client what is left of the player's shield; 0 once it is gone.
 */
public record ShieldPayload(float amount) implements CustomPacketPayload {
    public static final Type<ShieldPayload> TYPE = new Type<>(new ResourceLocation("immortal_cultivation_mod", "shield"));
    /**
     * The writer puts exactly one float and the reader takes exactly one float back. Any field
     * added to the record must be added to both sides in the same order.
     */
    public static final StreamCodec<FriendlyByteBuf, ShieldPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeFloat(payload.amount()), buffer -> new ShieldPayload(buffer.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    @Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            event.registrar("1").playToClient(TYPE, CODEC,
                    (payload, context) -> context.enqueueWork(() -> ClientData.setShieldAmount(payload.amount())));
        }
    }
}
