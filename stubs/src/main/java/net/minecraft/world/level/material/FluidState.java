// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** A block's fluid. The stand-in's blocks hold none. */
public final class FluidState {
    /** The state of no fluid. */
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }


    /** is */
    public boolean m_205070_(TagKey<Fluid> tag) {
        return false;
    }
}
