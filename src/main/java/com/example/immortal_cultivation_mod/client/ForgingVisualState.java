/*
 * Keeps, by player UUID, which players the server last reported as working at a ding's forge, so
 * renderers can ask per player.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.network.ForgingVisualPayload;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/**
 * Which players the client sees at a ding's forge, as the server tells it.
 */
public final class ForgingVisualState {
    /**
     * Only a key's presence counts; the stored value is always true. Removing a player that is
     * absent changes nothing.
     */
    private static final Map<UUID, Boolean> FORGING = new ConcurrentHashMap<>();

    private ForgingVisualState() {
    }

    public static void update(ForgingVisualPayload payload) {
        if (payload.active()) FORGING.put(payload.player(), true);
        else FORGING.remove(payload.player());
    }

    public static boolean isForging(Player player) {
        return FORGING.containsKey(player.m_20148_());
    }
}
