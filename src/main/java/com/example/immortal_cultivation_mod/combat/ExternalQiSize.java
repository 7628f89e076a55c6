package com.example.immortal_cultivation_mod.combat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * The size of a player's outward Qi, in percent from 10 to 200, kept in the player's persistent
 * data; 100 until the player picks another.
 */
public final class ExternalQiSize {
    private static final String KEY = "ImmortalCultivationExternalQiSize";

    private ExternalQiSize() {
    }

    /** The player's size as a factor: 1.0 at 100 percent. */
    public static double scale(Player player) {
        CompoundTag data = player.getPersistentData();
        return (data.m_128441_(KEY) ? clampPercent(data.m_128451_(KEY)) : 100) / 100.0D;
    }

    /** A size from anywhere, a client's packet too, brought within 10 to 200 percent. */
    public static int clampPercent(int percent) {
        return Math.max(10, Math.min(200, percent));
    }
}
