// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/** Slots of items that others may read and take from. */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Takes up to the amount (at most a stack) from the slot; with simulate, leaves the slot as it is. */
    ItemStack extractItem(int slot, int amount, boolean simulate);
}
