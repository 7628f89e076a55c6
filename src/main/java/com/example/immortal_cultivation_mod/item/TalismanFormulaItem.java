package com.example.immortal_cultivation_mod.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A talisman formula: in the drawing table's formula slot it lets the table draw its recipe.
 */
public class TalismanFormulaItem extends Item {
    private final String recipeId;

    public TalismanFormulaItem(Item.Properties properties, String recipeId) {
        super(properties);
        this.recipeId = recipeId;
    }

    /** The recipe of the formula in the stack; "" for anything else. */
    public static String recipeId(ItemStack stack) {
        return stack.m_41720_() instanceof TalismanFormulaItem formula ? formula.recipeId : "";
    }
}
