// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.network.chat;

/** A component's look: the stand-in keeps its colour only. */
public record Style(TextColor color) {
    /** getColor */
    public TextColor m_131135_() {
        return color;
    }

    /** withColor: an RGB colour */
    public Style m_178520_(int rgb) {
        return new Style(new TextColor(rgb));
    }
}
