// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.scores;

import java.util.HashSet;
import java.util.Set;

/** A scoreboard team: its name and the score holders on it. */
public class PlayerTeam {
    private final String name;
    final Set<String> players = new HashSet<>();

    public PlayerTeam(String name) {
        this.name = name;
    }

    /** getName */
    public String m_5758_() {
        return name;
    }

    /** isAlliedTo */
    public boolean m_83536_(PlayerTeam other) {
        return this == other;
    }
}
