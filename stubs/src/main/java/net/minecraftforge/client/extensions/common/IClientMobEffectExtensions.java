// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.world.effect.MobEffectInstance;

/** Client-side hooks of a mob effect, handed over by MobEffect.initializeClient. */
public interface IClientMobEffectExtensions {
    /**
     * Draws the effect's icon in an inventory's effect list. True if drawn here; false lets the game
     * draw the effect's own icon.
     */
    default boolean renderInventoryIcon(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen,
            GuiGraphics guiGraphics, int x, int y, int blitOffset) {
        return false;
    }

    /**
     * Draws the effect's icon in the in-game overlay. True if drawn here; false lets the game draw
     * the effect's own icon.
     */
    default boolean renderGuiIcon(MobEffectInstance instance, Gui gui, GuiGraphics guiGraphics, int x, int y, float z,
            float alpha) {
        return false;
    }
}
