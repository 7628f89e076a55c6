/*
 * Draws a wanted order's poster from the payload it was opened with. The lines are centred: the
 * red title, then the name, realm and reward, with the widgets drawn over them.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.network.ModPayloads;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A wanted order's poster: the wanted cultivator's name and realm and the reward on their head.
 */
public final class WantedOrderScreen extends Screen {
    private final ModPayloads.ClientboundOpenWantedOrderPayload order;

    public WantedOrderScreen(ModPayloads.ClientboundOpenWantedOrderPayload order) {
        super(Component.m_237115_("screen.immortal_cultivation_mod.wanted_order"));
        this.order = order;
    }

    /** The order the poster shows. */
    public ModPayloads.ClientboundOpenWantedOrderPayload order() {
        return order;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn first, so the text appears over it.
        this.m_280273_(graphics);
        int x = this.f_96543_ / 2;
        // The text starts 40 above centre. The name, realm and reward follow at 20, 34 and 54
        // below that point.
        int y = this.f_96544_ / 2 - 40;
        graphics.m_280653_(this.f_96547_, this.f_96539_, x, y, 0xffd94a3a);
        graphics.m_280653_(this.f_96547_, Component.m_237113_(order.name()), x, y + 20, 0xfff5d982);
        graphics.m_280653_(this.f_96547_, Component.m_237113_(order.realm()), x, y + 34, 0xffd8c9a2);
        graphics.m_280653_(this.f_96547_, Component.m_237110_("screen.immortal_cultivation_mod.wanted_reward",
                Component.m_237115_(order.reward()), order.count()), x, y + 54, 0xffd8c9a2);
        // Widgets are drawn after the text, on top of it.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        // Keeps the game running while the poster is open.
        return false;
    }
}
