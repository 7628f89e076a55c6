// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;

/** A recipe of the crafting grid. */
public interface CraftingRecipe extends Recipe<CraftingContainer> {
    /** assemble */
    ItemStack m_5874_(CraftingContainer container, RegistryAccess registryAccess);

    /** getId */
    ResourceLocation m_6423_();
}
