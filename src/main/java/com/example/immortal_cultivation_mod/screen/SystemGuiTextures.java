package com.example.immortal_cultivation_mod.screen;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The outer system windows' look, drawn in flat colours: a framed window with a title bar and a
 * close box at its top right, inset panels and buttons.
 */
public final class SystemGuiTextures {
    private static final int FRAME = 0xff2a6f9c;
    private static final int BODY = 0xff061424;
    private static final int TITLE_BAR = 0xff0b2b48;
    private static final int TITLE_HEIGHT = 30;
    private static final int CLOSE_SIZE = 14;
    private static final int CLOSE_MARGIN = 8;

    private SystemGuiTextures() {
    }

    public static void drawWindow(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280509_(x, y, x + width, y + height, FRAME);
        graphics.m_280509_(x + 2, y + 2, x + width - 2, y + height - 2, BODY);
        graphics.m_280509_(x + 2, y + 2, x + width - 2, y + TITLE_HEIGHT, TITLE_BAR);
        int closeX = x + width - CLOSE_MARGIN - CLOSE_SIZE;
        graphics.m_280509_(closeX, y + CLOSE_MARGIN, closeX + CLOSE_SIZE, y + CLOSE_MARGIN + CLOSE_SIZE, 0xffb33a3a);
    }

    /** A panel sunk into the window: a dark edge around the colour. */
    public static void drawInsetPanel(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.m_280509_(x, y, x + width, y + height, 0xff000000);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, color);
    }

    /** Whether the point is on the close box of the window at x, y that is width wide. */
    public static boolean isOverClose(double mouseX, double mouseY, int x, int y, int width) {
        int closeX = x + width - CLOSE_MARGIN - CLOSE_SIZE;
        return mouseX >= closeX && mouseX < closeX + CLOSE_SIZE
                && mouseY >= y + CLOSE_MARGIN && mouseY < y + CLOSE_MARGIN + CLOSE_SIZE;
    }

    /** A button: lighter under the pointer, grey while inactive. */
    public static void drawButton(GuiGraphics graphics, int x, int y, int width, int height, boolean active,
            boolean hovered) {
        int face = !active ? 0xff3a3f45 : hovered ? 0xffa8e6ff : 0xff78c8f0;
        graphics.m_280509_(x, y, x + width, y + height, FRAME);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, face);
    }
}
