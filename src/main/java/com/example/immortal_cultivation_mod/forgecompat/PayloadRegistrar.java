/*
 * Adds each payload's type, codec and handler to PayloadChannel's map with the side that handles
 * it; both methods return this for chaining.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Registers payload types with their codecs and the handler of the side that receives them.
 */
public final class PayloadRegistrar {
    /**
     * Package-private: callers get one from RegisterPayloadHandlersEvent.registrar.
     */
    PayloadRegistrar() {
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<FriendlyByteBuf, T> codec,
            BiConsumer<T, IPayloadContext> handler) {
        // true: the handler runs only when the payload reaches the server.
        PayloadChannel.add(type, codec, handler, true);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<FriendlyByteBuf, T> codec,
            BiConsumer<T, IPayloadContext> handler) {
        PayloadChannel.add(type, codec, handler, false);
        return this;
    }
}
