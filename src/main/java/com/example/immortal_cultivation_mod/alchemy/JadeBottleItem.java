/*
 * A non-stacking bottle that keeps one stack of up to 32 identical pills in its container data.
 * Sneak-use on the server opens JadeBottleMenu for the inventory slot holding the bottle. Plain
 * use feeds the stored stack to AlchemyEffects.consume and writes back one pill fewer on success.
 * Reads go through contents, which returns a detached copy, so any change must be saved with
 * store.
 */
package com.example.immortal_cultivation_mod.alchemy;

import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.ItemContainerContents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public final class JadeBottleItem extends Item {
    public static final int CAPACITY = 32;
    public JadeBottleItem() { super(new Item.Properties().m_41487_(1)); }

    /**
     * Returns a copy of the first stored item, or the empty stack when nothing is stored.
     */
    public static ItemStack contents(ItemStack bottle) {
        return StackData.getOrDefault(bottle, DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .stream().findFirst().map(ItemStack::m_41777_).orElse(ItemStack.f_41583_);
    }
    /**
     * An empty stack clears the data entirely; a non-pill or more than 32 throws. The stored copy
     * is independent of the caller's stack.
     */
    public static void store(ItemStack bottle, ItemStack pills) {
        if (!pills.m_41619_() && (!(pills.m_41720_() instanceof AlchemyPillItem) || pills.m_41613_() > CAPACITY))
            throw new IllegalArgumentException("Invalid jade bottle contents");
        if (pills.m_41619_()) StackData.remove(bottle, DataComponents.CONTAINER);
        else StackData.set(bottle, DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(pills.m_41777_())));
    }
    /**
     * Capacity is not checked here; the menu's slot limits enforce the 32 cap.
     */
    public static boolean accepts(ItemStack existing, ItemStack incoming) {
        return incoming.m_41720_() instanceof AlchemyPillItem && (existing.m_41619_() || ItemStack.m_150942_(existing, incoming));
    }

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack bottle = player.m_21120_(hand);
        if (player instanceof ServerPlayer server) {
            if (player.m_6144_()) {
                // 40 is the offhand slot of the player inventory
                int slot = hand == InteractionHand.MAIN_HAND ? player.m_150109_().f_35977_ : 40;
                // The slot index is also written to the open packet, so the client builds its menu
                // for the same slot.
                NetworkHooks.openScreen(server, new SimpleMenuProvider((id, inv, p) -> new JadeBottleMenu(id, inv, slot),
                        Component.m_237115_("item.immortal_cultivation_mod.jade_pill_bottle")),
                        (FriendlyByteBuf buf) -> buf.m_130130_(slot));
            } else {
                ItemStack pills = contents(bottle);
                if (!pills.m_41619_() && AlchemyEffects.consume(server, pills)) {
                    // Removing the last pill leaves an empty stack, so store clears the container
                    // data.
                    pills.m_41774_(1); store(bottle, pills);
                    // Marking the inventory changed and broadcasting menu changes sends the new
                    // bottle data to the client.
                    player.m_150109_().m_6596_();
                    player.f_36095_.m_38946_();
                }
            }
        }
        return InteractionResultHolder.m_19092_(bottle, level.f_46443_);
    }

    @Override public void m_7373_(ItemStack stack, Level context, List<Component> lines, TooltipFlag flag) {
        ItemStack pills = contents(stack);
        if (pills.m_41619_()) lines.add(Component.m_237115_("alchemy.empty").m_130940_(ChatFormatting.GRAY));
        else {
            lines.add(pills.m_41786_().m_6881_().m_130946_(" ×" + pills.m_41613_()).m_130940_(ChatFormatting.GOLD));
            PillData.tooltip(pills, lines);
        }
        // Shows the stored count against the capacity, reading 0 when the bottle is empty.
        lines.add(Component.m_237110_("alchemy.capacity", pills.m_41613_(), CAPACITY).m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237115_("alchemy.bottle.controls").m_130940_(ChatFormatting.GRAY));
    }
}
