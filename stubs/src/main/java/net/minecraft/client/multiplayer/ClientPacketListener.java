// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.multiplayer;

/** The client's side of a connection to a server. */
public class ClientPacketListener {
}
