/*
 * Runs the mod's payload traffic over one Forge SimpleChannel. At common setup, listeners fill the
 * handler map through RegisterPayloadHandlersEvent and then one message class is registered;
 * encode and decode look up a payload's codec by its type id, and handle checks the direction
 * before calling the handler on the receiving side. The map is shared static state, written by add
 * and read on every message.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The one Forge channel every payload travels on. A message carries its payload type's id, then
 * the payload as its codec writes it; the receiving side runs the handler registered for the id.
 */
public final class PayloadChannel {
    /**
     * Both sides must report this same string, or the version checks passed to newSimpleChannel
     * reject the other side.
     */
    private static final String VERSION = "1";
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("immortal_cultivation_mod", "payloads"), () -> VERSION, VERSION::equals,
            VERSION::equals);
    private static final Map<ResourceLocation, Handler<?>> HANDLERS = new HashMap<>();

    /**
     * Keeps the codec and handler with their payload type, so the unchecked casts below hold when
     * a payload is paired with the handler stored under its own type id, as every lookup here
     * does.
     */
    private record Handler<T extends CustomPacketPayload>(StreamCodec<FriendlyByteBuf, T> codec,
            BiConsumer<T, IPayloadContext> handler, boolean toServer) {
        @SuppressWarnings("unchecked")
        void encode(CustomPacketPayload payload, FriendlyByteBuf buffer) {
            codec.encode(buffer, (T) payload);
        }

        @SuppressWarnings("unchecked")
        void handle(CustomPacketPayload payload, IPayloadContext context) {
            handler.accept((T) payload, context);
        }
    }

    /**
     * One wrapper class lets a single registered Forge message carry every payload type.
     */
    record Message(CustomPacketPayload payload) {
    }

    private PayloadChannel() {
    }

    /**
     * At common setup, posts RegisterPayloadHandlersEvent on the mod bus and opens the channel.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(EventPriority.NORMAL, false, FMLCommonSetupEvent.class, event -> {
            // Posted before registerMessage, so the handler map is filled when the channel opens.
            modBus.post(new RegisterPayloadHandlersEvent());
            CHANNEL.registerMessage(0, Message.class, PayloadChannel::encode, PayloadChannel::decode,
                    PayloadChannel::handle, Optional.empty());
        });
    }

    static <T extends CustomPacketPayload> void add(CustomPacketPayload.Type<T> type,
            StreamCodec<FriendlyByteBuf, T> codec, BiConsumer<T, IPayloadContext> handler,
            boolean toServer) {
        // putIfAbsent keeps the first registration; a second one for the same id throws instead of
        // replacing it.
        if (HANDLERS.putIfAbsent(type.id(), new Handler<>(codec, handler, toServer)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " registered twice");
        }
    }

    private static void encode(Message message, FriendlyByteBuf buffer) {
        ResourceLocation id = message.payload().type().id();
        Handler<?> handler = HANDLERS.get(id);
        if (handler == null) {
            throw new IllegalArgumentException("Unregistered payload " + id);
        }
        // The id goes ahead of the payload's bytes so decode can pick the codec before reading
        // them.
        buffer.m_130085_(id);
        handler.encode(message.payload(), buffer);
    }

    private static Message decode(FriendlyByteBuf buffer) {
        ResourceLocation id = buffer.m_130281_();
        Handler<?> handler = HANDLERS.get(id);
        if (handler == null) {
            throw new IllegalArgumentException("Unknown payload " + id);
        }
        return new Message(handler.codec().decode(buffer));
    }

    /**
     * A payload that arrives on the side it is not registered for is dropped.
     */
    private static void handle(Message message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        boolean onServer = context.getDirection() == NetworkDirection.PLAY_TO_SERVER;
        // Not null-checked: decode has already thrown for any id without a handler.
        Handler<?> handler = HANDLERS.get(message.payload().type().id());
        // Server-bound handlers run only on the server and client-bound ones only on the client.
        if (handler.toServer() == onServer) {
            handler.handle(message.payload(), new IPayloadContext() {
                @Override
                public void enqueueWork(Runnable work) {
                    context.enqueueWork(work);
                }

                @Override
                public Player player() {
                    // Read when called, not when the context is made.
                    return onServer ? context.getSender() : ClientPlayer.get();
                }
            });
        }
        // Marked handled even when the payload was dropped.
        context.setPacketHandled(true);
    }

    /**
     * Kept apart so that a server never loads the client's classes.
     */
    private static final class ClientPlayer {
        static Player get() {
            return Minecraft.m_91087_().f_91074_;
        }
    }
}
