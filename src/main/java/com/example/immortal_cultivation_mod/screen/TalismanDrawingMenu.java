/*
 * Sets up the talisman drawing table's menu on both sides. The server passes the table, whose four
 * result values are read live through a ContainerData view. The client builds an empty container
 * and plain data, and both are filled by sync. The four table slots are added first, then the 27
 * main-inventory slots, then the 9 hotbar slots. Shift-click moves depend on that order.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.block.TalismanDrawingTableBlockEntity;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The talisman drawing table: paper, ink, the drawn talisman, the formula, and the player's
 * inventory; the table's last result (nonce, code, accuracy, quality) is synced as data.
 */
public final class TalismanDrawingMenu extends AbstractContainerMenu {
    /**
     * Four synced values: nonce, code, accuracy and quality, in that index order.
     */
    private static final int DATA_COUNT = 4;
    private final Container container;
    private final TalismanDrawingTableBlockEntity table;
    private final ContainerData data;

    /** The client's menu; the slots' contents arrive from the server. */
    public TalismanDrawingMenu(int containerId, Inventory inventory) {
        // The empty SimpleContainer and SimpleContainerData only hold what the server sends. The
        // table is null here.
        this(containerId, inventory, new SimpleContainer(TalismanDrawingTableBlockEntity.SLOT_COUNT),
                new SimpleContainerData(DATA_COUNT), null);
    }

    public TalismanDrawingMenu(int containerId, Inventory inventory, TalismanDrawingTableBlockEntity table) {
        // Each read goes straight to the table, so the synced values always match its current
        // result.
        this(containerId, inventory, table, new ContainerData() {
            @Override
            public int m_6413_(int index) {
                return table.data(index);
            }

            // Writes are ignored, because the values come only from the table.
            @Override
            public void m_8050_(int index, int value) {
            }

            @Override
            public int m_6499_() {
                return DATA_COUNT;
            }
        }, table);
    }

    private TalismanDrawingMenu(int containerId, Inventory inventory, Container container, ContainerData data,
            TalismanDrawingTableBlockEntity table) {
        super(ModScreens.TALISMAN_DRAWING.get(), containerId);
        this.container = container;
        this.table = table;
        this.data = data;
        // The four table slots must stay first: the shift-click code treats menu indices below
        // SLOT_COUNT as the table's.
        m_38897_(new Slot(container, TalismanDrawingTableBlockEntity.PAPER_SLOT, 26, 17));
        m_38897_(new Slot(container, TalismanDrawingTableBlockEntity.INK_SLOT, 26, 53));
        // The output slot refuses every placed stack, so items can only be taken out of it.
        m_38897_(new Slot(container, TalismanDrawingTableBlockEntity.OUTPUT_SLOT, 134, 35) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return false;
            }
        });
        m_38897_(new Slot(container, TalismanDrawingTableBlockEntity.FORMULA_SLOT, 80, 17));
        // Main inventory indices run 9 to 35. For example, row 1, col 0 is index 18, drawn at (8,
        // 102).
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        // Hotbar indices 0 to 8 sit on their own row at y 142.
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
        }
        // Registers the four values so that the server's numbers reach the client menu.
        m_38884_(data);
    }

    /** The table on the server; null in the client's menu. */
    public TalismanDrawingTableBlockEntity table() {
        return table;
    }

    /** The table's last result, by TalismanDrawingTableBlockEntity.data's index. */
    public int result(int index) {
        return data.m_6413_(index);
    }

    @Override
    public boolean m_6875_(Player player) {
        return container.m_6542_(player);
    }

    /** Shift-click: table slots go to the inventory, inventory stacks into the table. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        // An empty slot returns EMPTY, which tells the caller nothing moved.
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        int tableSlots = TalismanDrawingTableBlockEntity.SLOT_COUNT;
        if (index < tableSlots) {
            // Table items go to the player's slots, searched from the end, so the hotbar's last
            // slot is tried first.
            if (!m_38903_(stack, tableSlots, f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (!m_38903_(stack, 0, tableSlots, false)) {
            return ItemStack.f_41583_;
        }
        // An emptied slot is cleared. Otherwise it is marked changed so the remainder syncs.
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        // Returns the pre-move copy, so the caller knows a move happened.
        return original;
    }
}
