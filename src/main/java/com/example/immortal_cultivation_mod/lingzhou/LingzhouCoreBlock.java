package com.example.immortal_cultivation_mod.lingzhou;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The core of a ship hull, one block per tier. It keeps the zhenpans, the fuel and the anchored
 * ship's state in its block entity, and opens the core menu on use.
 */
public class LingzhouCoreBlock extends Block implements EntityBlock {
    private final LingzhouTier tier;

    public LingzhouCoreBlock(LingzhouTier tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    public LingzhouTier tier() {
        return tier;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new LingzhouCoreBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer && level.m_7702_(pos) instanceof LingzhouCoreBlockEntity core) {
            serverPlayer.m_5893_(core);
        }
        return InteractionResult.CONSUME;
    }
}
