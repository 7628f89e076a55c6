// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    /** getContainerSize */
    int m_6643_();

    /** isEmpty */
    boolean m_7983_();

    /** getItem */
    ItemStack m_8020_(int slot);

    default ItemStack getItem(int slot) {
        return m_8020_(slot);
    }

    /** removeItem */
    ItemStack m_7407_(int slot, int amount);

    /** removeItemNoUpdate */
    ItemStack m_8016_(int slot);

    /** setItem */
    void m_6836_(int slot, ItemStack stack);

    /** setChanged */
    void m_6596_();

    /** stillValid */
    boolean m_6542_(Player player);

    default boolean stillValid(Player player) {
        return m_6542_(player);
    }

    /** clearContent */
    void m_6211_();

    /** getMaxStackSize */
    default int getMaxStackSize() {
        return m_6893_();
    }

    default int m_6893_() {
        return 64;
    }

    /** canPlaceItem */
    default boolean m_7013_(int slot, ItemStack stack) {
        return true;
    }

    /** startOpen */
    default void m_5856_(Player player) {
    }

    /** stopOpen */
    default void m_5785_(Player player) {
    }
}
