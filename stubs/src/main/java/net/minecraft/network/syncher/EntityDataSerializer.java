// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.network.syncher;

/** How a synced value is copied; the stand-in never sends it, so only the copy is kept. */
public interface EntityDataSerializer<T> {
    /** copy */
    T m_7020_(T value);
}
