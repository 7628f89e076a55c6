// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.util;

/** A run of styled characters, such as one wrapped line. The stand-in's Font makes them from plain text. */
public interface FormattedCharSequence {
}
