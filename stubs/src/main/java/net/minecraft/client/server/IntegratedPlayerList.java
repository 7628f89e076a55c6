// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;

/** The player list of a single-player world's own server. */
public class IntegratedPlayerList extends PlayerList {
    public IntegratedPlayerList(MinecraftServer server) {
        super(server);
    }
}
