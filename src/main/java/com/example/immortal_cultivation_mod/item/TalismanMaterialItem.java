package com.example.immortal_cultivation_mod.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Talisman paper or ink, of a tier: a recipe takes paper and ink of at least its own tiers, and
 * each tier above them adds to the drawn talisman's quality.
 */
public class TalismanMaterialItem extends Item {
    /** What the material is at the drawing table. */
    public enum Kind {
        PAPER, INK
    }

    private final Kind kind;
    private final int tier;

    public TalismanMaterialItem(Item.Properties properties, Kind kind, int tier) {
        super(properties);
        this.kind = kind;
        this.tier = tier;
    }

    public Kind kind() {
        return kind;
    }

    /** The stack's material tier; 0 for anything that is no talisman material. */
    public static int tier(ItemStack stack) {
        return stack.m_41720_() instanceof TalismanMaterialItem material ? material.tier : 0;
    }
}
