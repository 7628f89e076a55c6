// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.gui.narration;

/** Where a widget's narration goes; the stand-in narrates nothing. */
public interface NarrationElementOutput {
}
