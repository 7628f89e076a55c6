package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.ImmortalCultivationMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The textured parts of the cultivation screens: a landscape backdrop and a progress-bar frame,
 * each stretched over the area given, and button labels centred in their button.
 */
public final class CultivationGuiTextures {
    private static final ResourceLocation LANDSCAPE =
            new ResourceLocation(ImmortalCultivationMod.MODID, "textures/gui/cultivation_landscape.png");
    private static final ResourceLocation PROGRESS_FRAME =
            new ResourceLocation(ImmortalCultivationMod.MODID, "textures/gui/cultivation_progress_frame.png");
    private static final int TEXT = 0xFFE7DAB9;
    private static final int INACTIVE_TEXT = 0xFF7D7467;

    private CultivationGuiTextures() {
    }

    public static void drawLandscape(GuiGraphics graphics, int x, int y, int width, int height) {
        stretch(graphics, LANDSCAPE, x, y, width, height);
    }

    public static void drawProgressFrame(GuiGraphics graphics, int x, int y, int width, int height) {
        stretch(graphics, PROGRESS_FRAME, x, y, width, height);
    }

    /**
     * Centres the label in the button's box, in a dimmer colour while the button is inactive.
     */
    public static void drawButtonText(GuiGraphics graphics, Component text, int x, int y, int width, int height,
            boolean active) {
        // 8 is the height of a line of glyphs without the gap beneath it.
        graphics.m_280653_(Minecraft.m_91087_().f_91062_, text, x + width / 2, y + (height - 8) / 2,
                active ? TEXT : INACTIVE_TEXT);
    }

    // Giving the texture the size of the area maps the whole texture onto it.
    private static void stretch(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width,
            int height) {
        graphics.m_280163_(texture, x, y, 0.0F, 0.0F, width, height, width, height);
    }
}
