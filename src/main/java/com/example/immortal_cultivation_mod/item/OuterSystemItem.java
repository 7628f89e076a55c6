/*
 * Makes each outer system a Curios item bound to one OuterSystemType, with one registered item per
 * type. Use on the server hands the held stack to OuterSystemData.equip, and only when that
 * returns true does one item leave the hand and a bound message go to that player's client.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.OuterSystemPayloads;
import com.example.immortal_cultivation_mod.system.OuterSystemData;
import com.example.immortal_cultivation_mod.system.OuterSystemType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * An outer system, worn in the Curios slot "system". Used while that slot is empty, it binds
 * itself there and the player's client plays the boot log.
 */
public class OuterSystemItem extends Item implements ICurioItem {
    private final OuterSystemType type;

    public OuterSystemItem(Item.Properties properties, OuterSystemType type) {
        super(properties);
        this.type = type;
    }

    /**
     * Every type has an entry in ModItems.OUTER_SYSTEMS, but get() on it works only after the item
     * registry has been filled.
     */
    public static ItemStack create(OuterSystemType type) {
        return new ItemStack(ModItems.OUTER_SYSTEMS.get(type).get());
    }

    /** The stack's system; null for any other stack. */
    public static OuterSystemType getType(ItemStack stack) {
        return stack.m_41720_() instanceof OuterSystemItem item ? item.type : null;
    }

    /**
     * Any Curios slot whose identifier differs from OuterSystemData.SLOT is refused.
     */
    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return OuterSystemData.SLOT.equals(slotContext.identifier());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer && OuterSystemData.equip(serverPlayer, stack)) {
            // The message carries type.id(), the same id the item's registry name was built from.
            stack.m_41774_(1);
            PacketDistributor.sendToPlayer(serverPlayer, new OuterSystemPayloads.ClientboundSystemBound(type.id()));
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
