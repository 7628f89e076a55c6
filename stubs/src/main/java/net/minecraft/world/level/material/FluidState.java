// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A block's fluid: none, or water or lava, each in the fluid tag of its name. */
public final class FluidState {
    /** The state of no fluid. */
    public static final FluidState EMPTY = new FluidState(null);
    private final String fluid;

    /** The fluid of that name ("water", "lava"). */
    public FluidState(String fluid) {
        this.fluid = fluid;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return fluid == null;
    }

    /** is */
    public boolean m_205070_(TagKey<Fluid> tag) {
        return fluid != null && tag.location().equals(new ResourceLocation(fluid));
    }
}
