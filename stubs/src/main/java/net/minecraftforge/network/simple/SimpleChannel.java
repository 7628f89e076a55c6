// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraftforge.network.simple;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * A network channel. The stand-in has no second side: a message sent is encoded, decoded and
 * handled at once in this process, as the other side would. The sender of a message to the server
 * is the local client's player, the first player on the current server.
 */
public class SimpleChannel {
    private record Registration<M>(int index, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer,
            Optional<NetworkDirection> direction) { }

    private final ResourceLocation name;
    private final Map<Class<?>, Registration<?>> messages = new LinkedHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer,
            Optional<NetworkDirection> direction) {
        messages.put(type, new Registration<>(index, encoder, decoder, consumer, direction));
    }

    /** To a player: the packet goes down the player's connection, and the one client there is handles it. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        FriendlyByteBuf encoded = deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
        if (target.target() instanceof ServerPlayer player && player.f_8906_ != null) {
            player.f_8906_.m_9829_(new ClientboundCustomPayloadPacket(name, encoded));
        }
    }

    public <M> void sendToServer(M message) {
        ServerPlayer local = ServerLifecycleHooks.getCurrentServer() == null ? null
                : ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_().stream().findFirst().orElse(null);
        deliver(message, NetworkDirection.PLAY_TO_SERVER, local);
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Registration<M> registration = (Registration<M>) messages.get(message.getClass());
        if (registration == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass() + " on " + name);
        }
        if (registration.direction().isPresent() && registration.direction().get() != direction) {
            throw new IllegalStateException("Message " + message.getClass() + " sent the wrong way");
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.m_130130_(registration.index());
        registration.encoder().accept(message, buffer);
        FriendlyByteBuf encoded = new FriendlyByteBuf(buffer.duplicate());
        if (buffer.m_130242_() != registration.index()) {
            throw new IllegalStateException("Message index mismatch on " + name);
        }
        M decoded = registration.decoder().apply(buffer);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        registration.consumer().accept(decoded, () -> context);
        return encoded;
    }
}
