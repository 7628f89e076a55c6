// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** How the server carries out what a player does with items and blocks. */
public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** destroyBlock: the player breaks the block; it drops what it gives unless the player builds in creative */
    public boolean m_9280_(BlockPos pos) {
        Level level = player.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return false;
        BlockEntity blockEntity = level.m_7702_(pos);
        level.m_7471_(pos, false);
        if (!player.m_150110_().f_35937_) {
            state.m_60734_().m_6240_(level, player, pos, state, blockEntity, player.m_21205_().m_41777_());
        }
        return true;
    }

    /** useItem: the right-click event, then the item's use; the hand gets what the use returns */
    public InteractionResult m_6261_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        InteractionResultHolder<ItemStack> result = stack.m_41682_(level, player, hand);
        ItemStack after = result.m_19095_();
        if (after != stack || after.m_41613_() != stack.m_41613_()) {
            player.m_21008_(hand, after);
        }
        if (after.m_41619_()) {
            player.m_21008_(hand, ItemStack.f_41583_);
        }
        return result.m_19089_();
    }

    /** useItemOn: the block's use, then the item's use on the block when the block did nothing */
    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockState state = level.m_8055_(hit.m_82425_());
        InteractionResult result = state.m_60734_().m_6227_(state, level, hit.m_82425_(), player, hand, hit);
        if (result.m_19077_() || stack.m_41619_()) {
            return result;
        }
        return stack.m_41661_(new UseOnContext(level, player, hand, stack, hit));
    }
}
