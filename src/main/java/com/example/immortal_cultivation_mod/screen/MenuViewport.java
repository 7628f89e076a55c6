package com.example.immortal_cultivation_mod.screen;

/**
 * Fits a menu designed at a fixed size into a screen: the menu is drawn at one scale, never above
 * the cap, and laid out in a logical area of the screen's size at that scale, which is at least
 * the design size. Screen and menu coordinates convert both ways with the one scale.
 */
public record MenuViewport(double logicalWidth, double logicalHeight, double scale) {
    public static MenuViewport fit(int screenWidth, int screenHeight, int designWidth, int designHeight, double cap) {
        double scale = Math.min(cap, Math.min(screenWidth / (double) designWidth, screenHeight / (double) designHeight));
        return new MenuViewport(screenWidth / scale, screenHeight / scale, scale);
    }

    public double toScreen(double menu) {
        return menu * scale;
    }

    public double toMenu(double screen) {
        return screen / scale;
    }
}
