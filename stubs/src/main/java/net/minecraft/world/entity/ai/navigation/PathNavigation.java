// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;

/** Walks a mob along a path it finds; the stand-in finds none, so no path is ever in progress. */
public class PathNavigation {
    /** mob */
    protected final Mob f_26494_;

    public PathNavigation(Mob mob) {
        this.f_26494_ = mob;
    }

    /** moveTo: false, as no path to the place is found */
    public boolean m_26519_(double x, double y, double z, double speed) {
        return false;
    }

    /** moveTo: false, as no path to the entity is found */
    public boolean m_5624_(Entity entity, double speed) {
        return false;
    }

    /** createPath: null, as no path to the place is found */
    public Path m_7864_(BlockPos pos, int accuracy) {
        return null;
    }

    /** moveTo: false, as there is no path to follow */
    public boolean m_26536_(Path path, double speed) {
        return false;
    }

    /** isDone: true, as no path is in progress */
    public boolean m_26571_() {
        return true;
    }

    /** isInProgress */
    public boolean m_26572_() {
        return false;
    }

    /** stop */
    public void m_26573_() {
    }
}
