package com.example.immortal_cultivation_mod.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The Qi pouch's world, from which a player may work a block without standing by it.
 */
public final class QiPouchWorld {
    private QiPouchWorld() {
    }

    /**
     * Whether the player works the block through a Qi pouch; no pouch opens blocks from afar yet,
     * so never.
     */
    public static boolean isRemoteInteraction(Player player, Level level, BlockPos pos) {
        return false;
    }
}
