/*
 * Defines the talismans' three client-to-server payloads and registers a server handler for each.
 * Each handler runs as queued work and drops the payload unless the context's player is a
 * ServerPlayer. A message payload goes to sendMessage, which checks the text and finds a matching
 * talisman in a hand. It then looks the target up among the server's players and sends them a chat
 * line. The two drawing payloads go to the table behind the player's open TalismanDrawingMenu, so
 * they only take effect while such a menu is open and bound to a table.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;
import com.example.immortal_cultivation_mod.item.MessageTalismanItem;
import com.example.immortal_cultivation_mod.screen.TalismanDrawingMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The talismans' payloads: the message a message talisman sends, and a drawing begun and finished
 * at the drawing table whose menu the player has open.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TalismanPayloads {
    private TalismanPayloads() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(ServerboundSendMessage.TYPE, ServerboundSendMessage.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // The instanceof pattern both filters and casts, so any other kind of player
                    // in the context makes the message vanish without a reply.
                    if (context.player() instanceof ServerPlayer player) {
                        sendMessage(player, payload);
                    }
                }));
        event.registrar("1").playToServer(ServerboundBeginDrawing.TYPE, ServerboundBeginDrawing.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // The payload names only a recipe, never a table. The table comes from the
                    // menu the player has open, so a packet sent with no TalismanDrawingMenu open,
                    // or with one whose table() is null, is dropped.
                    if (context.player() instanceof ServerPlayer player
                            && player.f_36096_ instanceof TalismanDrawingMenu menu && menu.table() != null) {
                        menu.table().beginDrawing(player, payload.recipeId());
                    }
                }));
        event.registrar("1").playToServer(ServerboundDraw.TYPE, ServerboundDraw.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Same guard as for beginning a drawing. The trace, Qi control and instant
                    // flag are passed to draw as received, so judging them is left to the table.
                    if (context.player() instanceof ServerPlayer player
                            && player.f_36096_ instanceof TalismanDrawingMenu menu && menu.table() != null) {
                        menu.table().draw(player, payload.recipeId(), payload.trace(), payload.qiControl(),
                                payload.instant());
                    }
                }));
    }

    /**
     * Burns a held message talisman of the payload's range to carry the message to the named player
     * in the sender's level within range (100 blocks, or 1000 for the long-range one); nothing
     * happens without such a talisman, a target in reach or a message.
     */
    static void sendMessage(ServerPlayer sender, ServerboundSendMessage payload) {
        // Both strings are trimmed before any check. An all-space target or message therefore
        // counts as empty, and the 200-character cap applies to the trimmed text. For example, 195
        // letters followed by 10 spaces is accepted as 195.
        String target = payload.target().trim();
        String message = payload.message().trim();
        if (target.isEmpty() || message.isEmpty() || message.length() > 200) {
            return;
        }
        // Keeps its starting value unless a talisman is found. The check further down treats that
        // starting value as having no talisman.
        ItemStack talisman = ItemStack.f_41583_;
        // Hands are tried in InteractionHand order, main hand before off hand, and the first match
        // wins. A talisman only matches when its longRange flag equals the payload's, so a
        // short-range talisman never serves a long-range request, nor the other way round.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = sender.m_21120_(hand);
            if (held.m_41720_() instanceof MessageTalismanItem item && item.longRange() == payload.longRange()) {
                talisman = held;
                break;
            }
        }
        // The distance test below compares against range * range, so it works on squared
        // distances: 10,000 for the 100-block talisman and 1,000,000 for the 1000-block one.
        double range = payload.longRange() ? 1000.0D : 100.0D;
        // A null result means no player by that name is on the server.
        ServerPlayer receiver = sender.m_20194_().m_6846_().m_11255_(target);
        // Each failure gets the same unreached notice naming the target: no matching talisman, no
        // such player, a player in another level, or one out of range. The talisman is not
        // consumed in any of these cases.
        if (talisman.m_41619_() || receiver == null || receiver.m_9236_() != sender.m_9236_()
                || receiver.m_20280_(sender) > range * range) {
            sender.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.talisman_message.unreached", target), true);
            return;
        }
        receiver.m_213846_(Component.m_237110_("message.immortal_cultivation_mod.talisman_message",
                sender.m_7755_(), message));
        // One talisman is consumed only after the message has gone out, and not at all while the
        // sender's ability flag f_35937_ is set.
        if (!sender.m_150110_().f_35937_) {
            talisman.m_41774_(1);
        }
    }

    /** A message for the named player, sent with a message talisman of the given range. */
    public record ServerboundSendMessage(String target, String message, boolean longRange)
            implements CustomPacketPayload {
        public static final Type<ServerboundSendMessage> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "talisman_message"));
        /**
         * Writes target, message and longRange in that order, and the reader takes them back in
         * the same order. Swapping one side alone would exchange target and message.
         */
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

    /** Begins drawing the recipe: the table takes the paper and ink. */
    public record ServerboundBeginDrawing(String recipeId) implements CustomPacketPayload {
        public static final Type<ServerboundBeginDrawing> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "talisman_begin_drawing"));
        public static final StreamCodec<FriendlyByteBuf, ServerboundBeginDrawing> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> buffer.m_130070_(payload.recipeId()),
                        buffer -> new ServerboundBeginDrawing(buffer.m_130277_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Finishes a drawing: the trace drawn (points encoded x * 1000 + y on a 100 by 100 canvas), the
     * Qi control held, 0 to 100, or an instant draw of a mastered recipe.
     */
    public record ServerboundDraw(String recipeId, List<Integer> trace, int qiControl, boolean instant)
            implements CustomPacketPayload {
        public static final Type<ServerboundDraw> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "talisman_draw"));
        public static final StreamCodec<FriendlyByteBuf, ServerboundDraw> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    // The trace goes as its size followed by that many ints, then Qi control and
                    // the instant flag. For example, a point at x 37, y 82 is sent as 37 * 1000 +
                    // 82 = 37082.
                    buffer.m_130070_(payload.recipeId());
                    buffer.m_130130_(payload.trace().size());
                    payload.trace().forEach(buffer::m_130130_);
                    buffer.m_130130_(payload.qiControl());
                    buffer.writeBoolean(payload.instant());
                }, buffer -> {
                    String recipeId = buffer.m_130277_();
                    List<Integer> trace = new ArrayList<>();
                    // Counts down from the sent size, so a size of 0 leaves the list empty. Qi
                    // control and instant can only be read after every trace entry has been
                    // consumed.
                    for (int i = buffer.m_130242_(); i > 0; i--) trace.add(buffer.m_130242_());
                    return new ServerboundDraw(recipeId, trace, buffer.m_130242_(), buffer.readBoolean());
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
