package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WeaponTribulation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The debug editor of a weapon: a slot for the weapon and the player's inventory. Its edits set the
 * weapon's rank, restriction layers and durability, while this menu is open and its player holds the
 * debug stat editor; a weapon in its tribulation is left alone. Closing gives the weapon back.
 */
public final class DebugWeaponEditorMenu extends AbstractContainerMenu {
    private final SimpleContainer container = new SimpleContainer(1);

    public DebugWeaponEditorMenu(int containerId, Inventory inventory) {
        super(ModScreens.DEBUG_WEAPON_EDITOR.get(), containerId);
        m_38897_(new Slot(container, 0, 80, 35) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return WeaponRestrictionSystem.isWeapon(stack);
            }

            @Override
            public int m_6641_() {
                return 1;
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
        }
    }

    /** The weapon in the editor. */
    public ItemStack weapon() {
        return container.m_8020_(0);
    }

    /**
     * An edit: kind 0 moves the rank by the value, within 0 to 7 (a full tier evolves on the way
     * up); kind 1 adds the value in layers of the restriction type with that ordinal, or takes them
     * off when negative; kind 2 sets the durability left to the value, within 1 and the maximum.
     */
    public void edit(ServerPlayer player, int kind, int index, int value) {
        ItemStack weapon = weapon();
        if (player.f_36096_ != this || !m_6875_(player) || weapon.m_41619_() || WeaponTribulation.active(weapon)) return;
        WeaponRestrictionSystem.RestrictionType[] types = WeaponRestrictionSystem.RestrictionType.values();
        if (kind == 0) {
            WeaponRestrictionSystem.debugSetTier(weapon, (int) Math.max(0L,
                    Math.min(WeaponRestrictionSystem.MAX_TIER, (long) WeaponRestrictionSystem.tier(weapon) + value)));
        } else if (kind == 1 && index >= 0 && index < types.length) {
            WeaponRestrictionSystem.debugAdjustLayers(weapon, types[index], value);
        } else if (kind == 2 && weapon.m_41763_()) {
            weapon.m_41721_(weapon.m_41776_() - Math.max(1, Math.min(weapon.m_41776_(), value)));
        }
    }

    /**
     * The screen's buttons: 0 and 1 move the rank up and down, 2 repairs the weapon, and from 10 on
     * each restriction type has a pair that adds and takes off a layer.
     */
    @Override
    public boolean m_6366_(Player player, int id) {
        if (!(player instanceof ServerPlayer server)) return false;
        if (id < 2) {
            edit(server, 0, 0, id == 0 ? 1 : -1);
        } else if (id == 2) {
            edit(server, 2, 0, weapon().m_41776_());
        } else {
            edit(server, 1, (id - 10) / 2, id % 2 == 0 ? 1 : -1);
        }
        return true;
    }

    /** Open while the player holds the debug stat editor in either hand. */
    @Override
    public boolean m_6875_(Player player) {
        return player.m_21205_().m_150930_(ModItems.DEBUG_STAT_EDITOR.get())
                || player.m_21206_().m_150930_(ModItems.DEBUG_STAT_EDITOR.get());
    }

    /** Shift-click: the weapon to the inventory, a weapon from the inventory to its slot. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        if (!(index == 0 ? m_38903_(stack, 1, f_38839_.size(), true) : m_38903_(stack, 0, 1, false))) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        return original;
    }

    /** Closing gives the weapon back to the inventory, or drops it when there is no room. */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        ItemStack weapon = container.m_8016_(0);
        if (!weapon.m_41619_() && !player.m_150109_().m_36054_(weapon)) player.m_36176_(weapon, false);
    }
}
