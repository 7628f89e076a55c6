/*
 * Chest-style menu whose vanilla type is chosen from the row count, so a ship container shows the
 * matching chest layout.
 */
package com.example.immortal_cultivation_mod.lingzhou;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * Chest menu over a ship container. Every change and every close runs the save callback; a close
 * then runs the close callback.
 */
final class LingzhouStorageMenu extends ChestMenu {
    private final Runnable save;
    private final Runnable close;

    LingzhouStorageMenu(int containerId, Inventory inventory, SimpleContainer container, int rows, Runnable save,
            Runnable close) {
        super(typeForRows(rows), containerId, inventory, container, rows);
        this.save = save;
        this.close = close;
        // Every container change triggers the save callback through this listener.
        container.m_19164_(changed -> save.run());
    }

    @Override
    public void m_6877_(Player player) {
        // Save runs before the close callback, and both run before the base class finishes
        // closing.
        save.run();
        close.run();
        super.m_6877_(player);
    }

    /**
     * Any row count other than 1 to 5, including 0, negatives and 6, gets the six-row type.
     */
    private static MenuType<?> typeForRows(int rows) {
        return switch (rows) {
            case 1 -> MenuType.f_39957_;
            case 2 -> MenuType.f_39958_;
            case 3 -> MenuType.f_39959_;
            case 4 -> MenuType.f_39960_;
            case 5 -> MenuType.f_39961_;
            default -> MenuType.f_39962_;
        };
    }
}
