// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A thin rod on the block it faces away from; a bolt that strikes it powers it. */
public class LightningRodBlock extends Block {
    /** FACING */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    /** POWERED */
    public static final BooleanProperty f_153703_ = BlockStateProperties.f_61448_;

    public LightningRodBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(FACING, Direction.UP).m_61124_(f_153703_, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, f_153703_);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return m_49796_(6.0D, 0.0D, 6.0D, 10.0D, 16.0D, 10.0D);
    }

    /** onLightningStrike: powered; the stand-in has no block ticks that turn it off again */
    public void onLightningStrike(BlockState state, Level level, BlockPos pos) {
        level.m_7731_(pos, state.m_61124_(f_153703_, true), 3);
    }
}
