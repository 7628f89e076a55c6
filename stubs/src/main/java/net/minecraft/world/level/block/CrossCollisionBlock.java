// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** Fences and panes: each side connects to a neighbour that is not air. */
public abstract class CrossCollisionBlock extends Block {
    protected CrossCollisionBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(BlockStateProperties.f_61368_, BlockStateProperties.f_61369_,
                BlockStateProperties.f_61370_, BlockStateProperties.f_61371_);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        BooleanProperty side = switch (direction) {
            case NORTH -> BlockStateProperties.f_61368_;
            case EAST -> BlockStateProperties.f_61369_;
            case SOUTH -> BlockStateProperties.f_61370_;
            case WEST -> BlockStateProperties.f_61371_;
            default -> null;
        };
        // Any neighbour that is not air sets that side to connected. The game joins fences and
        // panes only to neighbours they can attach to, such as their own kind or a sturdy face.
        return side == null ? state : state.m_61124_(side, !neighbor.m_60795_());
    }
}
