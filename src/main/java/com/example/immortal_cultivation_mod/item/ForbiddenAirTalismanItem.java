/*
 * A talisman item that, when aimed at the top face of a block within 32 blocks, spawns a
 * forbidden-air ward just above that face on the server. It then puts itself on a one-second
 * cooldown and uses up one talisman unless the player has instant-build. Aiming at nothing, or at
 * a block's side or bottom, leaves the stack unchanged and passes.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.TalismanWardEntity;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ForbiddenAirTalismanItem extends TalismanItem {
    private static final double TARGET_RANGE = 32.0D;

    public ForbiddenAirTalismanItem(Item.Properties properties) {
        super(properties, TalismanItem.Tier.ANCIENT);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Looks along the player's view up to TARGET_RANGE; only a block hit on an upward-facing
        // side counts as a target.
        HitResult hit = player.m_19907_(TARGET_RANGE, 0.0F, false);
        if (!(hit instanceof BlockHitResult blockHit) || blockHit.m_6662_() == HitResult.Type.MISS
                || blockHit.m_82434_() != Direction.UP) {
            return InteractionResultHolder.m_19100_(stack);
        }

        if (level instanceof ServerLevel serverLevel) {
            // Lift the spawn point slightly above the top face of the targeted block.
            Vec3 target = blockHit.m_82450_().m_82549_(Vec3.m_82528_(blockHit.m_82434_().m_122436_()).m_82490_(0.035D));
            // For a hit on the top of a block at y = 64, the ward spawns at y = 64.035.
            TalismanWardEntity.spawnForbiddenAir(serverLevel, player, target);
            // Cooldown of 20 ticks, one second.
            player.m_36335_().m_41524_(this, 20);
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
        }
        // Both sides report success for a valid target, but only the server spawns the ward and
        // takes the item.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
