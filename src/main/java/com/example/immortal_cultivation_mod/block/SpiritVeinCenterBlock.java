/*
 * A right click on the server empties the center's block entity of its stored spirit stones and
 * drops them at the block, split into stacks no larger than the spirit stone's maximum stack size;
 * the client does nothing but still reports success.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The spirit vein center: a right click drops every spirit stone it keeps, in full stacks. */
public class SpiritVeinCenterBlock extends Block implements EntityBlock {
    public SpiritVeinCenterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SpiritVeinCenterBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        if (!level.f_46443_ && level.m_7702_(pos) instanceof SpiritVeinCenterBlockEntity center) {
            int stones = center.takeSpiritStones();
            int stackSize = ModItems.SPIRIT_STONE.get().m_41459_();
            // The store is emptied before the first drop, and each pass drops the lesser of what
            // remains and a full stack: 150 stones with a stack size of 64 drop 64, then 64, then
            // 22. A count of 0 or below drops nothing.
            for (; stones > 0; stones -= stackSize) {
                m_49840_(level, pos, new ItemStack(ModItems.SPIRIT_STONE.get(), Math.min(stones, stackSize)));
            }
        }
        return InteractionResult.SUCCESS;
    }
}
