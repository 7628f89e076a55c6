/*
 * Adds a facing to the scalable animated rock: the facing is declared beside the inherited scale
 * and set when the block is placed, so a stele keeps both.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/** The stele of sudden insight, a scaled model that faces the way it was set up. */
public class DunwuSteleBlock extends GeoRockBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public DunwuSteleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockState state = super.m_5573_(context);
        // A null from the parent is passed on unchanged, since no property can be set on it.
        return state == null ? null : state.m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent call must stay, as it declares SCALE, which GeoRockBlock's constructor puts
        // in the default state.
        super.m_7926_(builder);
        builder.m_61104_(FACING);
    }
}
