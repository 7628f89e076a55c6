// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/** A small plant: it stands on dirt and goes when what holds it up does. */
public class BushBlock extends Block {
    public BushBlock(Properties properties) {
        super(properties);
    }

    /** mayPlaceOn: the dirt tag's blocks that the stand-in has */
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_60713_(Blocks.f_50493_) || state.m_60713_(Blocks.f_50440_);
    }

    /** updateShape: air once it cannot stand */
    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        return m_7898_(state, level, pos) ? state : Blocks.f_50016_.m_49966_();
    }

    /** canSurvive: on what is below */
    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return m_6266_(level.m_8055_(pos.m_7495_()), level, pos.m_7495_());
    }
}
