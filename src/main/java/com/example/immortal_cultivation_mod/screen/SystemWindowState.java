package com.example.immortal_cultivation_mod.screen;

/**
 * Where a system window of a design size stands on the desktop: centred at its design size, or
 * maximized over the whole desktop, where its content is scaled to fit and centred.
 */
public final class SystemWindowState {
    private final int designWidth;
    private final int designHeight;
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean maximized;

    public SystemWindowState(int designWidth, int designHeight) {
        this.designWidth = designWidth;
        this.designHeight = designHeight;
    }

    /** Puts the window, at its design size but never past the desktop, in the desktop's middle. */
    public void initializeCentered(int desktopWidth, int desktopHeight) {
        maximized = false;
        width = Math.min(designWidth, desktopWidth);
        height = Math.min(designHeight, desktopHeight);
        x = (desktopWidth - width) / 2;
        y = (desktopHeight - height) / 2;
    }

    /** Maximizes the window over the desktop, or puts it back centred. */
    public void toggleMaximize(int desktopWidth, int desktopHeight) {
        if (maximized) {
            initializeCentered(desktopWidth, desktopHeight);
            return;
        }
        maximized = true;
        x = 0;
        y = 0;
        width = desktopWidth;
        height = desktopHeight;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int width() {
        return width;
    }

    public int renderedHeight() {
        return height;
    }

    /** How content of the size, laid out from the window's corner, is scaled and moved to fit it. */
    public ContentLayout contentLayout(int contentWidth, int contentHeight) {
        double scale = Math.min(width / (double) contentWidth, height / (double) contentHeight);
        double left = x + (width - contentWidth * scale) / 2.0;
        double top = y + (height - contentHeight * scale) / 2.0;
        return new ContentLayout(left - x * scale, top - y * scale, scale);
    }

    /** Content point p is drawn at translation + p * scale; virtualX and virtualY go back. */
    public record ContentLayout(double translationX, double translationY, double scale) {
        public double virtualX(double screenX) {
            return (screenX - translationX) / scale;
        }

        public double virtualY(double screenY) {
            return (screenY - translationY) / scale;
        }
    }
}
