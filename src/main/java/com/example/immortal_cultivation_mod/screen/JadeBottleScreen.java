package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.alchemy.JadeBottleMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The plain screen of the jade bottle: its one slot of pills over the player's inventory.
 */
public class JadeBottleScreen extends AbstractContainerScreen<JadeBottleMenu> {
    public JadeBottleScreen(JadeBottleMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xFF3C3C3C);
    }
}
