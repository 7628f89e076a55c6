/*
 * Gives a block one enum state property, circle_type, holding ATTACK, DEFENSE or REGENERATION; the
 * builder hook declares it and the constructor makes ATTACK the default state.
 */
package com.example.immortal_cultivation_mod.magicritual.block.custom;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * One cell of a formation around a magic center block, of the kind its state names.
 */
public class MagicCircleBlock extends Block {
    public static final EnumProperty<CircleType> CIRCLE_TYPE = EnumProperty.m_61587_("circle_type", CircleType.class);

    public MagicCircleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // This works only because Block's constructor runs the builder hook below first; setting a
        // property the state does not declare would throw.
        m_49959_(m_49966_().m_61124_(CIRCLE_TYPE, CircleType.ATTACK));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(CIRCLE_TYPE);
    }
}
