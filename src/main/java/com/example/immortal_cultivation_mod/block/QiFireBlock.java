/*
 * Fire block variant backed by a spirit-flame block entity and drawn only through that entity's
 * animated renderer; it otherwise keeps LingFireBlock's behaviour, except the random display tick,
 * which it silences.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.flame.SpiritFlameBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class QiFireBlock extends LingFireBlock implements EntityBlock {
    public QiFireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState blockState) {
        // Each placed block gets its own new SpiritFlameBlockEntity at the given position and
        // state.
        return new SpiritFlameBlockEntity(pos, blockState);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }
}
