package com.example.immortal_cultivation_mod.alchemy;

import net.minecraft.world.level.block.BushBlock;

/**
 * An alchemy herb growing wild: planted on dirt or grass as a bush is, gone when its soil goes,
 * and dropping itself.
 */
public final class AlchemyHerbBlock extends BushBlock {
    public AlchemyHerbBlock(Properties properties) {
        super(properties);
    }
}
