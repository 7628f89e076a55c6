// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** A feature with its settings, as a data pack names it. */
public record ConfiguredFeature<FC extends FeatureConfiguration, F extends Feature<FC>>(F feature, FC config) {
    /** place: the feature with these settings at the position */
    public boolean m_224953_(net.minecraft.world.level.WorldGenLevel level,
            net.minecraft.world.level.chunk.ChunkGenerator generator, net.minecraft.util.RandomSource random,
            net.minecraft.core.BlockPos pos) {
        return feature.m_142674_(new FeaturePlaceContext<>(java.util.Optional.of(this), level, generator, random, pos, config));
    }
}
