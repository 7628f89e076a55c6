package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;
import com.example.immortal_cultivation_mod.item.MessageTalismanItem;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The talismans' payloads: the message a message talisman sends.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TalismanPayloads {
    private TalismanPayloads() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(ServerboundSendMessage.TYPE, ServerboundSendMessage.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        sendMessage(player, payload);
                    }
                }));
    }

    /**
     * Burns a held message talisman of the payload's range to carry the message to the named player
     * in the sender's level within range (100 blocks, or 1000 for the long-range one); nothing
     * happens without such a talisman, a target in reach or a message.
     */
    static void sendMessage(ServerPlayer sender, ServerboundSendMessage payload) {
        String target = payload.target().trim();
        String message = payload.message().trim();
        if (target.isEmpty() || message.isEmpty() || message.length() > 200) {
            return;
        }
        ItemStack talisman = ItemStack.f_41583_;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = sender.m_21120_(hand);
            if (held.m_41720_() instanceof MessageTalismanItem item && item.longRange() == payload.longRange()) {
                talisman = held;
                break;
            }
        }
        double range = payload.longRange() ? 1000.0D : 100.0D;
        ServerPlayer receiver = sender.m_20194_().m_6846_().m_11255_(target);
        if (talisman.m_41619_() || receiver == null || receiver.m_9236_() != sender.m_9236_()
                || receiver.m_20280_(sender) > range * range) {
            sender.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.talisman_message.unreached", target), true);
            return;
        }
        receiver.m_213846_(Component.m_237110_("message.immortal_cultivation_mod.talisman_message",
                sender.m_7755_(), message));
        if (!sender.m_150110_().f_35937_) {
            talisman.m_41774_(1);
        }
    }

    /** A message for the named player, sent with a message talisman of the given range. */
    public record ServerboundSendMessage(String target, String message, boolean longRange)
            implements CustomPacketPayload {
        public static final Type<ServerboundSendMessage> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "talisman_message"));
        public static final StreamCodec<FriendlyByteBuf, ServerboundSendMessage> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.m_130070_(payload.target());
                    buffer.m_130070_(payload.message());
                    buffer.writeBoolean(payload.longRange());
                }, buffer -> new ServerboundSendMessage(buffer.m_130277_(), buffer.m_130277_(), buffer.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
