package com.example.immortal_cultivation_mod.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The plain screen of a ding's forge: its slots, the batch's heat and progress, and the buttons
 * that start the batch and pour a pulse of Qi into its heat.
 */
public class DingScreen extends AbstractContainerScreen<DingMenu> {
    public DingScreen(DingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97727_ = 186;
        this.f_97731_ = this.f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        button(DingMenu.START_BUTTON, 18, "start");
        button(DingMenu.HEAT_BUTTON, 40, "pulse");
    }

    /** A button beside the ding's slots that sends its id to the server's menu. */
    private void button(int id, int y, String label) {
        m_142416_(new Button(f_97735_ + 152, f_97736_ + y, 20, 20,
                Component.m_237115_("screen.immortal_cultivation_mod.ding." + label),
                pressed -> f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id), narration -> narration.get()) {
        });
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xFF3C3C3C);
        graphics.m_280614_(f_96547_, Component.m_237110_("screen.immortal_cultivation_mod.ding.heat",
                f_97732_.temperature(), f_97732_.targetTemperature()), f_97735_ + 8, f_97736_ + 86, 0xFFFFFF, false);
        if (f_97732_.forging() && f_97732_.maxProgress() > 0) {
            int width = (f_97726_ - 16) * f_97732_.progress() / f_97732_.maxProgress();
            graphics.m_280509_(f_97735_ + 8, f_97736_ + 96, f_97735_ + 8 + width, f_97736_ + 98, 0xFFE08030);
        }
    }
}
