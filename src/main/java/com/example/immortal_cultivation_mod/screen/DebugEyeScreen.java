package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.network.DebugEyePayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The debug eye's page and roll log as the server last sent them, a plain text row each. It does
 * not pause the game, so the page the server sends each second shows as it comes.
 */
public final class DebugEyeScreen extends Screen {
    public DebugEyeScreen() {
        super(Component.m_237115_("screen.immortal_cultivation_mod.debug_eye"));
    }

    /** The rows shown: the luck page, then the log, newest first; none before a page came. */
    public List<Component> rows() {
        DebugEyePayloads.Snapshot page = ClientData.debugEye();
        List<Component> rows = new ArrayList<>();
        if (page != null) {
            rows.addAll(page.luck());
            for (int i = page.events().size() - 1; i >= 0; i--) rows.add(page.events().get(i));
        }
        return rows;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        List<Component> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            graphics.m_280614_(this.f_96547_, rows.get(i), 8, 8 + i * 10, 0xFFFFFF, false);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
