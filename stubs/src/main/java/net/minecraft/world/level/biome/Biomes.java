// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The keys of the game's biomes the mod names. */
public final class Biomes {
    /** BADLANDS */
    public static final ResourceKey<Biome> f_48159_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("badlands"));
    /** NETHER_WASTES */
    public static final ResourceKey<Biome> f_48209_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("nether_wastes"));

    private Biomes() {
    }
}
