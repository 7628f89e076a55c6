// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.multiplayer;

/** How the client asks the server to act for its player. */
public class MultiPlayerGameMode {
    /** handleInventoryButtonClick: sends the button to the server's menu; the stand-in's client has no server to send it to */
    public void m_105208_(int containerId, int buttonId) {
    }
}
