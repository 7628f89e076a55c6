package com.example.immortal_cultivation_mod.spell;

import net.minecraft.server.level.ServerPlayer;

/**
 * The free flight of a Golden Core cultivator.
 */
public final class JindanCreativeFlight {
    private JindanCreativeFlight() {
    }

    /**
     * A pilot stands at the helm: flying stops, and the client is told, so the ship carries the
     * player instead.
     */
    public static void suspendForLingzhouHelm(ServerPlayer player) {
        if (!player.m_150110_().f_35935_) return;
        player.m_150110_().f_35935_ = false;
        player.m_6885_();
    }
}
