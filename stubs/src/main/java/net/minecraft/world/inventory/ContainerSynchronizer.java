// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.inventory;

/** Where a server menu sends its changes: the player's connection in the game. */
public interface ContainerSynchronizer {
    /** sendDataChange */
    void m_142145_(AbstractContainerMenu menu, int id, int value);
}
