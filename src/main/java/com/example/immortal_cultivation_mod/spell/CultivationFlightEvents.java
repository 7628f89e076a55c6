/*
 * Advances the players' flight arts on the server at the end of each player tick: Golden Core
 * flight, wind riding, then frost glide. When a player dies or logs out, the wind riding and frost
 * glide state is cleared.
 */
package com.example.immortal_cultivation_mod.spell;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs the players' flight arts with their ticks: the Golden Core's flight, wind riding and the
 * frost glide; death and logout end the arts.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class CultivationFlightEvents {
    private CultivationFlightEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase and server players pass, so each art advances once per tick and only
        // on the server.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            JindanCreativeFlight.tick(player);
            YufengJue.tick(player);
            HantiBingqin.tick(player);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    /**
     * Only wind riding and the frost glide are cleared here.
     */
    private static void clear(ServerPlayer player) {
        YufengJue.clear(player);
        HantiBingqin.clear(player);
    }
}
