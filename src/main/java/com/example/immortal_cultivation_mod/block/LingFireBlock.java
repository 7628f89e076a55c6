package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.effect.ModEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The base of the cultivators' fires: nothing collides with it, and what stands in it is hurt and
 * set alight, and the living it hurts take its Qi burn. It neither spreads nor burns out by itself.
 */
public class LingFireBlock extends Block {
    private static final VoxelShape SHAPE = Block.m_49796_(0.0, 0.0, 0.0, 16.0, 1.0, 16.0);

    public LingFireBlock(BlockBehaviour.Properties properties) {
        super(properties.m_60910_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (level.f_46443_ || entity.m_5825_()) return;
        if (entity.m_20094_() <= 0) entity.m_7311_(160);
        // The ordinary burn of contact (amplifier 0: only a stronger burn drains Qi) lasts 90
        // ticks and follows only a hit that landed.
        if (entity.m_6469_(level.m_269111_().m_269387_(), 1.0F) && entity instanceof LivingEntity living) {
            living.m_7292_(new MobEffectInstance(ModEffects.QI_FIRE_BURN.get(), 90, 0, false, false, true));
        }
    }
}
