package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.combat.CombatAnimationLayers;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The combat animation layers of the players the client draws. While one of a player's layers
 * plays, its clip poses the player's model.
 */
public final class SwordComboAnimations {
    private static final Map<AbstractClientPlayer, CombatAnimationLayers> LAYERS = new WeakHashMap<>();

    private SwordComboAnimations() {
    }

    public static CombatAnimationLayers layers(AbstractClientPlayer player) {
        return LAYERS.computeIfAbsent(player, key -> new CombatAnimationLayers());
    }

    public static boolean isPlaying(Player player) {
        CombatAnimationLayers layers = LAYERS.get(player);
        return layers != null && layers.playing();
    }
}
