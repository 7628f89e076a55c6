package com.example.immortal_cultivation_mod.compat.jei;

import com.example.immortal_cultivation_mod.item.ForgingSystem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * One forging page in JEI: its id, the jade slip that teaches the recipe, the recipe, and what it
 * makes (for a formula, the pills brewed from exactly its herbs).
 */
public record ForgingJeiRecipe(ResourceLocation id, ItemStack jadeSlip, ForgingSystem.ForgingRecipe forgingRecipe,
        ItemStack result) {
}
