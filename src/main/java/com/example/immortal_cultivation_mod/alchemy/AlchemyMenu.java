package com.example.immortal_cultivation_mod.alchemy;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * The old alchemy furnace's menu for one formula at a furnace. It brews nothing any more: pills
 * are forged from their slips in a ding, so its button does nothing.
 */
public final class AlchemyMenu extends AbstractContainerMenu {
    private final BlockPos pos;

    public AlchemyMenu(int containerId, Inventory inventory, BlockPos pos, String formula) {
        super(null, containerId);
        this.pos = pos;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        return false;
    }

    @Override
    public boolean m_6875_(Player player) {
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }
}
