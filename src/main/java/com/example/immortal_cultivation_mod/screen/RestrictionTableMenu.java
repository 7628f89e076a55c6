/*
 * On the server the table block entity serves as the container and receives the button actions. On
 * the client a SimpleContainer stands in, with no table, so buttons are refused there. The table's
 * slots come first, followed by 27 main-inventory slots and 9 hotbar slots. Shift-click relies on
 * this order, treating indices below SLOT_COUNT as the table's.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.block.RestrictionTableBlockEntity;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The restriction table: the item slot, the spirit-stone slot and the player's inventory. Button n
 * lays one layer of the restriction type with ordinal n; {@link #EVOLVE_BUTTON} evolves the item.
 */
public final class RestrictionTableMenu extends AbstractContainerMenu {
    /**
     * 100 stays clear of the restriction-type ordinals that the other button ids carry.
     */
    public static final int EVOLVE_BUTTON = 100;
    private final Container container;
    private final RestrictionTableBlockEntity table;

    /** The client's menu; the slots' contents arrive from the server. */
    public RestrictionTableMenu(int containerId, Inventory inventory) {
        // The null table is what makes m_6366_ refuse every button on the client.
        this(containerId, inventory, new SimpleContainer(RestrictionTableBlockEntity.SLOT_COUNT), null);
    }

    public RestrictionTableMenu(int containerId, Inventory inventory, RestrictionTableBlockEntity table) {
        // The block entity is passed twice: once as the slots' container and once as the target of
        // the button actions.
        this(containerId, inventory, table, table);
    }

    private RestrictionTableMenu(int containerId, Inventory inventory, Container container,
            RestrictionTableBlockEntity table) {
        super(ModScreens.RESTRICTION_TABLE.get(), containerId);
        this.container = container;
        this.table = table;
        m_38897_(new Slot(container, RestrictionTableBlockEntity.ITEM_SLOT, 26, 35) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return WeaponRestrictionSystem.isEquipment(stack);
            }

            @Override
            public int m_6641_() {
                // The item slot holds a single item, so each layer or evolution acts on one piece.
                return 1;
            }
        });
        m_38897_(new Slot(container, RestrictionTableBlockEntity.STONE_SLOT, 26, 57) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                // The stone slot accepts an item by type alone, with no stack limit of its own.
                return ModItems.isSpiritStone(stack.m_41720_());
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main-inventory index is col + row × 9 + 9, covering 9 to 35. Row 2, column 8
                // gives 35 at y 120.
                m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // The hotbar's inventory indices 0 to 8 are drawn at y 142, under the main grid.
            m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
        }
    }

    /** The item on the table. */
    public ItemStack item() {
        return container.m_8020_(RestrictionTableBlockEntity.ITEM_SLOT);
    }

    /** The server's answer to a button: a layer of the button's type, or the evolution. */
    @Override
    public boolean m_6366_(Player player, int id) {
        // This stops the client menu, which has no table, and any player that is not a
        // ServerPlayer.
        if (table == null || !(player instanceof ServerPlayer serverPlayer)) return false;
        if (id == EVOLVE_BUTTON) {
            table.evolveWeapon(serverPlayer);
            return true;
        }
        // The id is range-checked before indexing the type list, so an id of -1 or 50 adds nothing
        // and returns false.
        boolean added = id >= 0 && id < WeaponRestrictionSystem.RestrictionType.values().length
                && table.addLayer(WeaponRestrictionSystem.RestrictionType.values()[id]);
        // The observation is recorded only when a layer was actually laid.
        if (added) DaoGuidanceObservations.record(serverPlayer, "restriction_added");
        return added;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Validity comes from the container, so the client's SimpleContainer and the server's
        // table each give their own answer.
        return container.m_6542_(player);
    }

    /** Shift-click: table slots go to the inventory; from the inventory, stones to their slot, anything else to the item slot. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        if (index < RestrictionTableBlockEntity.SLOT_COUNT) {
            // Moves from a table slot into the player slots, filling from the end of the list, so
            // the hotbar is tried first.
            if (!m_38903_(stack, RestrictionTableBlockEntity.SLOT_COUNT, f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (!m_38903_(stack, 0, RestrictionTableBlockEntity.SLOT_COUNT, false)) {
            return ItemStack.f_41583_;
        }
        // An emptied source slot is cleared; a partial move only marks the slot changed.
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        return original;
    }
}
