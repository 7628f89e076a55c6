// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.network.chat;

/** What a component says: literal text or a translation. */
public interface ComponentContents {
}
