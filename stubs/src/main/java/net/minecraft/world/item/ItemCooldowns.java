// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** The items a player has used and must wait on, counted in the player's ticks. */
public class ItemCooldowns {
    private final Map<Item, Integer> endTicks = new HashMap<>();
    private int tickCount;

    /** isOnCooldown */
    public boolean m_41519_(Item item) {
        return endTicks.getOrDefault(item, 0) > tickCount;
    }

    /** addCooldown */
    public void m_41524_(Item item, int ticks) {
        endTicks.put(item, tickCount + ticks);
    }

    /** removeCooldown */
    public void m_41527_(Item item) {
        endTicks.remove(item);
    }

    /** tick */
    public void m_41518_() {
        tickCount++;
        endTicks.values().removeIf(end -> end <= tickCount);
    }
}
