// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A chest menu: the container's rows of 9, then the player's inventory. */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        for (int i = 0; i < rows * 9; i++) m_38897_(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        for (int i = 9; i < 36; i++) m_38897_(new Slot(inventory, i, 8 + i % 9 * 18, 32 + rows * 18 + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) m_38897_(new Slot(inventory, i, 8 + i * 18, 90 + rows * 18));
    }

    /** threeRows */
    public static ChestMenu m_39237_(int containerId, Inventory inventory, Container container) {
        // This stub gives a null menu type; the game passes GENERIC_9x3.
        return new ChestMenu(null, containerId, inventory, container, 3);
    }

    @Override
    public boolean m_6875_(Player player) {
        return container.m_6542_(player);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // This stub always gives an empty stack, so shift-clicks move nothing; the game moves the
        // stack between chest and inventory.
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6877_(Player player) {
        container.m_5785_(player);
    }
}
