// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** A mob's goals by priority; the stand-in keeps them but runs none. */
public class GoalSelector {
    private final List<Goal> goals = new ArrayList<>();

    /** addGoal */
    public void m_25352_(int priority, Goal goal) {
        goals.add(goal);
    }

    /** removeAllGoals: those the filter takes */
    public void m_262460_(Predicate<Goal> filter) {
        goals.removeIf(filter);
    }
}
