// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.network.chat;

/** An RGB text colour. */
public record TextColor(int value) {
    /** getValue */
    public int m_131265_() {
        return value;
    }
}
