package com.example.immortal_cultivation_mod.item;

import net.minecraft.world.item.Item;

/**
 * A jade slip that holds one forging recipe. Put in a ding's first slot, it tells the ding what
 * to forge; the slip itself is kept.
 */
public class ForgingYujianItem extends Item {
    private final String recipeId;

    public ForgingYujianItem(Item.Properties properties, String recipeId) {
        super(properties);
        this.recipeId = recipeId;
    }

    public String recipeId() {
        return recipeId;
    }
}
