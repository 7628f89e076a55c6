package com.example.immortal_cultivation_mod.forgecompat;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Posted, by BlockDropsMixin, with the item entities a broken block is about to drop. Listeners may
 * change the list or the stacks; canceled, nothing drops.
 */
@Cancelable
public class BlockDropsEvent extends Event {
    private final List<ItemEntity> drops;

    public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity,
            List<ItemEntity> drops, Entity breaker, ItemStack tool) {
        this.drops = drops;
    }

    public List<ItemEntity> getDrops() {
        return drops;
    }
}
