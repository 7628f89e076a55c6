/*
 * Builds one toggle button per settings category; a category whose bit is set in the mask counts
 * as off.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.CombatPayloads;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The player's terrain-damage settings: a toggle per category showing whether the server holds it
 * on. A click sends the server's choice with the category switched; the answer redraws the toggles.
 */
public final class BlockBreakingScreen extends Screen {
    public BlockBreakingScreen() {
        super(Component.m_237115_("screen.immortal_cultivation_mod.block_breaking"));
    }

    @Override
    protected void m_7856_() {
        for (BlockBreakingSettings.Category category : BlockBreakingSettings.Category.values()) {
            // The ordinal places the button: even ordinals in the left column, odd in the right,
            // two per row, so ordinal 3 lands at x = width/2 + 5, y = 44.
            int i = category.ordinal();
            // XOR flips only this category's bit in the mask the client last received, leaving the
            // others unchanged.
            this.m_142416_(Button.m_253074_(label(category), button -> PacketDistributor.sendToServer(
                    new CombatPayloads.ServerboundBlockBreakingPayload(ClientData.blockBreakingMask() ^ category.bit())))
                    .m_252987_(this.f_96543_ / 2 - 155 + i % 2 * 160, 20 + i / 2 * 24, 150, 20).m_253136_());
        }
    }

    /**
     * Called only while the buttons are built, so each label shows the mask as it was then.
     */
    private Component label(BlockBreakingSettings.Category category) {
        boolean on = (ClientData.blockBreakingMask() & category.bit()) == 0;
        return Component.m_237110_("screen.immortal_cultivation_mod.block_breaking." + category.id(),
                Component.m_237115_(on ? "options.on" : "options.off"));
    }
}
