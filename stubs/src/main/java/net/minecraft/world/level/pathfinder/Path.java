// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.pathfinder;

/** A path a mob's navigation found; the stand-in's navigation finds none, so none is ever made. */
public class Path {
    /** canReach: false, as the stand-in has no path that reaches its target */
    public boolean m_77403_() {
        return false;
    }
}
