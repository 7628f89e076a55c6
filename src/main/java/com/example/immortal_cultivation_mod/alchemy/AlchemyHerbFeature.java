package com.example.immortal_cultivation_mod.alchemy;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * A wild patch of one herb: 32 tries around the origin, up to 3 blocks off sideways and 1 up or
 * down, each planting the herb on an empty spot whose soil holds it.
 */
public final class AlchemyHerbFeature extends Feature<NoneFeatureConfiguration> {
    private final Supplier<Block> herb;

    public AlchemyHerbFeature(Supplier<Block> herb) {
        super(NoneFeatureConfiguration.f_67815_);
        this.herb = herb;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        BlockState state = herb.get().m_49966_();
        boolean placed = false;
        for (int attempt = 0; attempt < 32; attempt++) {
            BlockPos pos = context.m_159777_().m_7918_(random.m_188503_(7) - 3, random.m_188503_(3) - 1,
                    random.m_188503_(7) - 3);
            if (level.m_8055_(pos).m_60795_() && state.m_60710_(level, pos)) {
                placed |= level.m_7731_(pos, state, 2);
            }
        }
        return placed;
    }
}
