/*
 * Table block with a fixed multi-box shape whose block entity acts both as an item container and
 * as a menu provider. A server-side use opens the table's menu for the player, and every use is
 * routed to the empty-hand handler whatever is held. When replaced by a different block, the
 * stored items spill into the world before the parent removal runs; on the server a ticker
 * forwards each tick to RestrictionTableBlockEntity.serverTick.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class RestrictionTableBlock
extends Block
implements EntityBlock {
    /**
     * Seventeen boxes in sixteenths of a block: base slab, four legs, four side panels, top slab
     * with four raised rims and an inset, plus two front pieces whose negative z reaches past the
     * north face; one shape serves every state for both outline and collision.
     */
    private static final VoxelShape SHAPE = Shapes.m_83124_(Block.m_49796_((double)0.15, (double)0.0, (double)0.15, (double)15.85, (double)2.3, (double)15.85), Block.m_49796_((double)0.5, (double)1.85, (double)0.5, (double)3.0, (double)6.65, (double)3.0), Block.m_49796_((double)13.0, (double)1.85, (double)0.5, (double)15.5, (double)6.65, (double)3.0), Block.m_49796_((double)0.5, (double)1.85, (double)13.0, (double)3.0, (double)6.65, (double)15.5), Block.m_49796_((double)13.0, (double)1.85, (double)13.0, (double)15.5, (double)6.65, (double)15.5), Block.m_49796_((double)2.8, (double)2.15, (double)0.68, (double)13.2, (double)5.85, (double)1.68), Block.m_49796_((double)2.8, (double)2.15, (double)14.32, (double)13.2, (double)5.85, (double)15.32), Block.m_49796_((double)0.68, (double)2.15, (double)2.8, (double)1.68, (double)5.85, (double)13.2), Block.m_49796_((double)14.32, (double)2.15, (double)2.8, (double)15.32, (double)5.85, (double)13.2), Block.m_49796_((double)0.25, (double)6.4, (double)0.25, (double)15.75, (double)7.8, (double)15.75), Block.m_49796_((double)2.5, (double)7.6, (double)0.25, (double)13.5, (double)9.1, (double)1.75), Block.m_49796_((double)2.5, (double)7.6, (double)14.25, (double)13.5, (double)9.1, (double)15.75), Block.m_49796_((double)0.25, (double)7.6, (double)2.5, (double)1.75, (double)9.1, (double)13.5), Block.m_49796_((double)14.25, (double)7.6, (double)2.5, (double)15.75, (double)9.1, (double)13.5), Block.m_49796_((double)2.75, (double)7.52, (double)2.75, (double)13.25, (double)8.52, (double)13.25), Block.m_49796_((double)4.3, (double)2.7, (double)-0.02, (double)11.7, (double)5.3, (double)0.98), Block.m_49796_((double)6.75, (double)4.05, (double)-0.58, (double)9.25, (double)6.25, (double)0.42)).m_83296_();

    public RestrictionTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState blockState) {
        // One table entity per placed block, later found at pos by the use, removal and tick
        // paths.
        return new RestrictionTableBlockEntity(pos, blockState);
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Acts only on the server, for a server player, when the entity at pos is a table; any
        // mismatch does nothing but still returns the sided result.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer && level.m_7702_(pos) instanceof RestrictionTableBlockEntity table) {
            serverPlayer.m_5893_(table);
        }
        // Result depends only on the client-side flag, so each side reports the use as handled.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Compares blocks, not states, so a state change of the same block keeps the contents and
        // only a real replacement drops them.
        if (!state.m_60713_(newState.m_60734_())) {
            if (level.m_7702_(pos) instanceof RestrictionTableBlockEntity table) {
                // Spills the stored items at pos, then updates neighbours that read its output
                // signal; done before the parent call, which removes the block entity.
                Containers.m_19002_(level, pos, table);
                level.m_46717_(pos, this);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker; the server lambda ignores the requested type and relies on
        // the instanceof check instead.
        return level.f_46443_ ? null : (lvl, pos, blockState, blockEntity) -> {
            if (blockEntity instanceof RestrictionTableBlockEntity table) {
                RestrictionTableBlockEntity.serverTick(lvl, pos, table);
            }
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Every use goes straight to the empty-hand path, so the held item has no effect on the
        // result.
        return useWithoutItem(state, level, pos, player, hit);
    }

}
