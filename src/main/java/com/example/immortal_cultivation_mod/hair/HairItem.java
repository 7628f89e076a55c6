package com.example.immortal_cultivation_mod.hair;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * A hairstyle (worn only in the Curios "hair" slot) or an ornament (only in "hair_accessory"),
 * with its index among its kind.
 */
public class HairItem extends Item implements ICurioItem {
    private final boolean accessory;
    private final int index;

    public HairItem(boolean accessory, int index) {
        super(new Item.Properties().m_41487_(accessory ? 16 : 1));
        this.accessory = accessory;
        this.index = index;
    }

    public boolean accessory() {
        return accessory;
    }

    public int index() {
        return index;
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return slotContext.identifier().equals(accessory ? "hair_accessory" : "hair");
    }
}
