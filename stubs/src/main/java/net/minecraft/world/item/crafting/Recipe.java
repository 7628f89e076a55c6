// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A recipe over a container's items. */
public interface Recipe<C extends Container> {
    /** getResultItem */
    ItemStack m_8043_(RegistryAccess registryAccess);
}
