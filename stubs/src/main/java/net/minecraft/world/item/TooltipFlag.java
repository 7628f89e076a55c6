// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.item;

/** Whether a tooltip shows advanced information. */
public interface TooltipFlag {
    /** NORMAL */
    TooltipFlag f_256752_ = new TooltipFlag() {
    };
}
