// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour implements ItemLike {
    private final BlockState defaultState = new BlockState(this);
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** defaultBlockState */
    public final BlockState m_49966_() {
        return defaultState;
    }

    /** Links the block to the item that places it. */
    public void setItem(Item value) {
        item = value;
    }

    /** asItem: null while no item places this block */
    @Override
    public Item m_5456_() {
        return item;
    }

    /** getDrops: with no loot tables here, a block drops its own item */
    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos,
            BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        List<ItemStack> drops = new ArrayList<>();
        if (state.m_60734_().m_5456_() != null) {
            drops.add(new ItemStack(state.m_60734_()));
        }
        return drops;
    }

    /** dropResources: spawns the drops at the block and what the block gives on breaking */
    public static void m_49881_(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity,
            Entity breaker, ItemStack tool) {
        if (level instanceof ServerLevel server) {
            for (ItemStack drop : m_49874_(state, server, pos, blockEntity, breaker, tool)) {
                m_49840_(level, pos, drop);
            }
            state.m_222967_(server, pos, tool, true);
        }
    }

    /** popResource */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5,
                pos.m_123343_() + 0.5, stack));
    }
}
