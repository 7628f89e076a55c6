// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.gui;

/** The in-game overlay (hotbar, effect icons...). The stand-in draws none of it. */
public class Gui {
}
