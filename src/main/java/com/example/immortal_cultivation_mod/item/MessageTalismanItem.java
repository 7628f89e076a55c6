package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.client.ClientPayloadHandlers;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A message talisman: its use opens the message screen on the client, whose payload the server
 * carries out with the held talisman; see TalismanPayloads.
 */
public class MessageTalismanItem extends TalismanItem {
    private final boolean longRange;

    public MessageTalismanItem(Item.Properties properties, boolean longRange) {
        super(properties, Tier.COMMON);
        this.longRange = longRange;
    }

    /** Whether it reaches 1000 blocks rather than 100. */
    public boolean longRange() {
        return longRange;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (level.f_46443_) {
            ClientPayloadHandlers.openTalismanMessage(longRange);
        }
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }
}
