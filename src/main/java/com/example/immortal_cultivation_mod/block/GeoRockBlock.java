/*
 * Gives model rocks a scale from 1 to 5 in their block state, starting at 1, and attaches a
 * GeoRockBlockEntity to each placed block; the animated render shape leaves the drawing to that
 * entity's model rather than to a block model.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A block drawn by its animated model, at one to five times its size. Its block entity names the
 * model after the block.
 */
public class GeoRockBlock extends Block implements EntityBlock {
    public static final IntegerProperty SCALE = IntegerProperty.m_61631_("scale", 1, 5);

    public GeoRockBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Works only because the state definition holds SCALE, so a subclass that adds properties
        // must still call the parent's definition.
        m_49959_(m_49966_().m_61124_(SCALE, 1));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(SCALE);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new GeoRockBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }
}
