// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

/** The server's scoreboard. */
public class ServerScoreboard extends Scoreboard {
}
