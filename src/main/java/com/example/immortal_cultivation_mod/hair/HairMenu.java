package com.example.immortal_cultivation_mod.hair;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * The styling table's menu. It has no slots: the screen sends a draft (style, colour, helmet
 * mode) and the server applies it to the worn hair, never touching the inventory or the ornament.
 */
public class HairMenu extends AbstractContainerMenu {
    /** Eight blocks from the table's centre, as for the game's containers. */
    private static final double RANGE_SQR = 64.0D;
    private final BlockPos pos;

    public HairMenu(int id, Inventory inventory, BlockPos pos) {
        super(HairContent.MENU.get(), id);
        this.pos = pos;
    }

    /**
     * Puts on the style (-1 takes the hair off), replacing the worn hair so that no spare item is
     * made; with saveColor the colour becomes the player's saved colour. A style outside -1..19,
     * a colour past 24-bit RGB, a helmet mode outside 0..2 or a table out of reach changes nothing.
     */
    public boolean apply(Player player, int style, int rgb, int helmet, boolean saveColor) {
        if (style < -1 || style >= HairContent.STYLES || rgb < 0 || rgb > 0xFFFFFF || helmet < 0 || helmet > 2
                || !m_6875_(player)) {
            return false;
        }
        HairData.slot(player, "hair").setStackInSlot(0, style < 0 ? ItemStack.f_41583_ : HairData.create(style, rgb, helmet));
        if (saveColor) {
            HairData.saveColor(player, rgb);
        }
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    /** While the table stands and the player is within reach of it. */
    @Override
    public boolean m_6875_(Player player) {
        return player.m_9236_().m_8055_(pos).m_60713_(HairContent.TABLE.get())
                && player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= RANGE_SQR;
    }
}
