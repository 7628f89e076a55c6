package com.example.immortal_cultivation_mod;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** How the tests press a screen's menu buttons, whose clicks the stand-in's client brings to no server. */
public final class MenuButtons {
    private MenuButtons() {
    }

    /**
     * Shows the screen with a game mode whose button clicks reach the player's menu on the server
     * as the host's button packet does: the open menu of that id, while it is still valid, answers
     * the click and then sends its changes. The screen's buttons.
     */
    public static List<Button> show(ServerPlayer player, Screen screen) {
        Minecraft.m_91087_().f_91072_ = new MultiPlayerGameMode() {
            @Override
            public void m_105208_(int containerId, int buttonId) {
                AbstractContainerMenu menu = player.f_36096_;
                if (menu.f_38840_ == containerId && menu.m_6875_(player) && menu.m_6366_(player, buttonId)) {
                    menu.m_38946_();
                }
            }
        };
        Minecraft.m_91087_().m_91152_(screen);
        return screen.m_6702_().stream().filter(Button.class::isInstance).map(Button.class::cast).toList();
    }
}
