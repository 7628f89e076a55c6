/*
 * Takes over Block.dropResources on server worlds: it builds the drops itself, lets
 * BlockDropsEvent listeners change or cancel them, then spawns what is left and runs the state's
 * after-break step. On the client, while block snapshots are being restored, or when the checked
 * game rule is off, it returns early.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.forgecompat.BlockDropsEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Block.class)
public abstract class BlockDropsMixin {
    /**
     * Turns a broken block's drops into item entities and posts BlockDropsEvent with them; the
     * entities left in the list spawn unless the event is canceled.
     */
    @Inject(method = "dropResources(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/entity/BlockEntity;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/item/ItemStack;)V",
            at = @At("HEAD"), cancellable = true)
    private static void immortalCultivation$postBlockDrops(BlockState state, Level level, BlockPos pos,
            BlockEntity blockEntity, Entity breaker, ItemStack tool, CallbackInfo callback) {
        // Returning here leaves the callback uncanceled, so vanilla's own dropResources runs for
        // these cases.
        if (!(level instanceof ServerLevel server) || level.restoringBlockSnapshots
                || !level.m_46469_().m_46207_(GameRules.f_46136_)) return;
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : Block.m_49874_(state, server, pos, blockEntity, breaker, tool)) {
            // Empty stacks are skipped so listeners never get an item entity holding nothing.
            if (stack.m_41619_()) continue;
            // Each drop starts at the block's centre, e.g. pos (10, 64, -3) gives (10.5, 64.5,
            // -2.5).
            drops.add(new ItemEntity(server, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack));
        }
        BlockDropsEvent event = new BlockDropsEvent(server, pos, state, blockEntity, drops, breaker, tool);
        // post returns true when a listener cancels; then nothing spawns and the after-break step
        // is skipped as well.
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            event.getDrops().forEach(server::m_7967_);
            state.m_222967_(server, pos, tool, true);
        }
        // Canceled in every server case that reaches here, so vanilla never drops a second copy.
        callback.cancel();
    }
}
