// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.gui;

/** Measures and wraps text. The stand-in counts every character 6 pixels wide. */
public class Font {
    private static final int CHAR_WIDTH = 6;

    public Font() {
    }
}
