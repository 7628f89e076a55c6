// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    /** WATER */
    public static final TagKey<Fluid> f_13131_ = TagKey.m_203882_(Registries.FLUID, new ResourceLocation("water"));
    /** LAVA */
    public static final TagKey<Fluid> f_13132_ = TagKey.m_203882_(Registries.FLUID, new ResourceLocation("lava"));

    private FluidTags() {
    }
}
