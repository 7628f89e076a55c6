// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** What a biome generates: its placed features, by generation step. */
public final class BiomeGenerationSettings {
    private final List<HolderSet<PlacedFeature>> features;

    BiomeGenerationSettings(List<HolderSet<PlacedFeature>> features) {
        this.features = features;
    }

    /** features */
    public List<HolderSet<PlacedFeature>> m_47818_() {
        return features;
    }
}
