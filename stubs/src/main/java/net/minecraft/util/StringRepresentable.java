// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.util;

/** A value that is written by a name of its own, such as a block state property's value. */
public interface StringRepresentable {
    /** getSerializedName */
    String m_7912_();
}
