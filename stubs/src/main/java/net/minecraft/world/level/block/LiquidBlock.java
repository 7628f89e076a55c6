// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;

/** A block of water or lava at a level, source at 0; the stand-in lets no fluid flow. */
public class LiquidBlock extends Block {
    /** LEVEL */
    public static final IntegerProperty f_54688_ = BlockStateProperties.f_61422_;
    private final String fluid;

    public LiquidBlock(String fluid, BlockBehaviour.Properties properties) {
        super(properties.m_60910_());
        this.fluid = fluid;
        m_49959_(m_49966_().m_61124_(f_54688_, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54688_);
    }

    /** The fluid it holds, at any level. */
    public FluidState fluid() {
        return new FluidState(fluid);
    }
}
