/*
 * Each table block is paired with its own block entity. On the server, a use hands that entity to
 * the player to open its menu. When the block is replaced by a different block, the entity's
 * contents are dropped into the world first.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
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
 * The talisman drawing table: its use opens the table's menu; broken, it drops its contents.
 */
public class TalismanDrawingTableBlock extends Block implements EntityBlock {
    public TalismanDrawingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TalismanDrawingTableBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        // Only the server opens the menu, and only for a server player whose clicked position
        // still holds a table entity; the client only returns its result.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof TalismanDrawingTableBlockEntity table) {
            serverPlayer.m_5893_(table);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Changing to another state of the same block keeps the contents. The drop comes before
        // the super call, which removes the block entity and its items with it.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof TalismanDrawingTableBlockEntity table) {
            Containers.m_19002_(level, pos, table);
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }
}
