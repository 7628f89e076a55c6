package com.example.immortal_cultivation_mod.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The plain screen of the talisman drawing table: its slots and the last result's code, accuracy
 * and quality.
 */
public class TalismanDrawingScreen extends AbstractContainerScreen<TalismanDrawingMenu> {
    public TalismanDrawingScreen(TalismanDrawingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xFF3C3C3C);
        graphics.m_280614_(f_96547_, Component.m_237110_("screen.immortal_cultivation_mod.talisman_drawing.result",
                f_97732_.result(1), f_97732_.result(2), f_97732_.result(3)), f_97735_ + 8, f_97736_ + 72, 0xFFFFFF, false);
    }
}
