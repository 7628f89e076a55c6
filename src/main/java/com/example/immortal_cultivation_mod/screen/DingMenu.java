package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.block.DingBlockEntity;

import net.minecraft.server.level.ServerPlayer;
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
 * A ding's forge: its slots in order (slip, the materials up to the ding's capacity, the output
 * in slot 31), the player's inventory, and the batch's heat and progress.
 */
public final class DingMenu extends AbstractContainerMenu {
    /** The screen's buttons: start the batch, pour a pulse of Qi into its heat. */
    public static final int START_BUTTON = 0;
    public static final int HEAT_BUTTON = 1;
    private static final int DATA_COUNT = 8;
    private final Container container;
    private final ContainerData data;
    private final DingBlockEntity ding;
    private final int materialSlotCount;

    /** The client's menu, with the ding's capacity as the server sent it; its data arrives from the server. */
    public DingMenu(int containerId, Inventory inventory, int materialSlotCount) {
        this(containerId, inventory, new SimpleContainer(DingBlockEntity.SLOT_COUNT), new SimpleContainerData(DATA_COUNT), null,
                materialSlotCount);
    }

    public DingMenu(int containerId, Inventory inventory, DingBlockEntity ding) {
        this(containerId, inventory, ding, new ContainerData() {
            @Override
            public int m_6413_(int index) {
                return ding.data(index);
            }

            @Override
            public void m_8050_(int index, int value) {
            }

            @Override
            public int m_6499_() {
                return DATA_COUNT;
            }
        }, ding, ding.materialSlotCount());
        ding.m_5856_(inventory.f_35978_);
    }

    private DingMenu(int containerId, Inventory inventory, Container container, ContainerData data, DingBlockEntity ding,
            int materialSlotCount) {
        super(ModScreens.DING.get(), containerId);
        this.container = container;
        this.data = data;
        this.ding = ding;
        this.materialSlotCount = materialSlotCount;
        for (int slot = 0; slot < DingBlockEntity.SLOT_COUNT; slot++) {
            final boolean open = slot == DingBlockEntity.SLIP_SLOT || slot == DingBlockEntity.OUTPUT_SLOT || slot <= materialSlotCount;
            final int index = slot;
            m_38897_(new Slot(container, slot, 8 + slot % 8 * 18, 18 + slot / 8 * 18) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return open && index != DingBlockEntity.OUTPUT_SLOT && container.m_7013_(index, stack);
                }

                /** A slot past the ding's capacity shows only while it still holds something to take out. */
                @Override
                public boolean m_6659_() {
                    return open || m_6657_();
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 104 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 8 + col * 18, 162));
        }
        m_38884_(data);
    }

    /** Whether this menu shows that very ding. */
    public boolean usesForge(DingBlockEntity other) {
        return ding != null && ding == other;
    }

    public int materialSlotCount() {
        return materialSlotCount;
    }

    public void startForging(ServerPlayer player) {
        if (ding != null) ding.startForging(player);
    }

    /** The server's answer to a button of the screen, on this menu's ding. */
    @Override
    public boolean m_6366_(Player player, int id) {
        if (ding == null || id != START_BUTTON && id != HEAT_BUTTON) return false;
        if (id == START_BUTTON) ding.startForging(player);
        else ding.heatPulse(player);
        return true;
    }

    public int temperature() {
        return data.m_6413_(0);
    }

    public int targetTemperature() {
        return data.m_6413_(1);
    }

    public int progress() {
        return data.m_6413_(2);
    }

    public int maxProgress() {
        return data.m_6413_(3);
    }

    public boolean forging() {
        return data.m_6413_(4) != 0;
    }

    public int lowTemp() {
        return data.m_6413_(5);
    }

    public int highTemp() {
        return data.m_6413_(6);
    }

    public int fireCost() {
        return data.m_6413_(7);
    }

    @Override
    public boolean m_6875_(Player player) {
        return container.m_6542_(player);
    }

    /** Shift-click: ding slots go to the inventory; from the inventory, a slip to slot 0, anything else to the materials. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        if (index < DingBlockEntity.SLOT_COUNT) {
            if (!m_38903_(stack, DingBlockEntity.SLOT_COUNT, f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (!m_38903_(stack, DingBlockEntity.SLIP_SLOT, 1, false)
                && !m_38903_(stack, 1, materialSlotCount + 1, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        return original;
    }

    /** Closing lets the lid down, and for the batch's owner ends the forging pose. */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        container.m_5785_(player);
    }
}
