// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

/** The teams by name and the team of each score holder (an entity's scoreboard name). */
public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    /** addPlayerTeam */
    public PlayerTeam m_83492_(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team named " + name + " already exists");
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    /** addPlayerToTeam: leaves the holder's old team first */
    public boolean m_6546_(String player, PlayerTeam team) {
        PlayerTeam old = teamsByPlayer.get(player);
        if (old != null) m_6519_(player, old);
        teamsByPlayer.put(player, team);
        team.players.add(player);
        return true;
    }

    /** removePlayerFromTeam */
    public void m_6519_(String player, PlayerTeam team) {
        if (teamsByPlayer.get(player) != team) throw new IllegalStateException(player + " is not on " + team.m_5758_());
        teamsByPlayer.remove(player);
        team.players.remove(player);
    }

    /** removePlayerTeam */
    public void m_83475_(PlayerTeam team) {
        teams.remove(team.m_5758_());
        team.players.forEach(teamsByPlayer::remove);
        team.players.clear();
    }

    /** getPlayersTeam */
    public PlayerTeam m_83500_(String player) {
        return teamsByPlayer.get(player);
    }
}
