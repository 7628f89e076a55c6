// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Fire; the stand-in neither spreads nor burns it out. */
public class FireBlock extends Block {
    /** AGE */
    public static final IntegerProperty f_53408_ = BlockStateProperties.f_61416_;
    /** NORTH */
    public static final BooleanProperty f_53409_ = BlockStateProperties.f_61368_;
    /** EAST */
    public static final BooleanProperty f_53410_ = BlockStateProperties.f_61369_;
    /** SOUTH */
    public static final BooleanProperty f_53411_ = BlockStateProperties.f_61370_;
    /** WEST */
    public static final BooleanProperty f_53412_ = BlockStateProperties.f_61371_;
    /** UP */
    public static final BooleanProperty f_53413_ = BlockStateProperties.f_61366_;

    public FireBlock(BlockBehaviour.Properties properties) {
        // This stub turns collision off whatever properties come in. In the game, fire gets no
        // collision from the properties it is registered with, not from its constructor.
        super(properties.m_60910_());
        m_49959_(m_49966_().m_61124_(f_53408_, 0).m_61124_(f_53409_, false).m_61124_(f_53410_, false)
                .m_61124_(f_53411_, false).m_61124_(f_53412_, false).m_61124_(f_53413_, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_53408_, f_53409_, f_53410_, f_53411_, f_53412_, f_53413_);
    }
}
