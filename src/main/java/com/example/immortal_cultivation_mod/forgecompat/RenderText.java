package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.network.chat.Style;

/**
 * Text styling in the newer form.
 */
public final class RenderText {
    private RenderText() {
    }

    /** The style in an RGB colour, 0xRRGGBB. */
    public static Style withColor(Style style, int rgb) {
        return style.m_178520_(rgb);
    }
}
