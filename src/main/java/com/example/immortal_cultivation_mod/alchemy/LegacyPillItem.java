package com.example.immortal_cultivation_mod.alchemy;

import net.minecraft.world.item.Item;

/**
 * A pill from before pill chemistry: eaten as food, with no doses of its own.
 */
public final class LegacyPillItem extends Item {
    public LegacyPillItem(Item.Properties properties) {
        super(properties);
    }
}
