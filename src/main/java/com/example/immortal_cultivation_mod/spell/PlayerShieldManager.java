package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.ShieldPayload;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A player's shields: their layered water shield (DielangShield, which takes the hits) runs out
 * with the player's ticks and ends with death or logout, and the player's client is told what is
 * left of it whenever that changes.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class PlayerShieldManager {
    /** The amount each player's client was last told. */
    private static final Map<ServerPlayer, Float> SENT = new WeakHashMap<>();

    private PlayerShieldManager() {
    }

    /** All the shield the player has left. */
    public static float totalAmount(ServerPlayer player) {
        return DielangShield.remaining(player);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            DielangShield.tick(player);
            sync(player);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DielangShield.clear(player);
            sync(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DielangShield.clear(player);
            SENT.remove(player);
        }
    }

    /**
     * Tells the player's client the amount left, when it is not what the client last heard; the
     * first time after a login always, so nothing from an earlier session stays on the client.
     */
    private static void sync(ServerPlayer player) {
        float total = totalAmount(player);
        Float sent = SENT.get(player);
        if (sent != null && sent == total) {
            return;
        }
        SENT.put(player, total);
        if (!(player instanceof FakePlayer) && player.f_8906_ != null) {
            PacketDistributor.sendToPlayer(player, new ShieldPayload(total));
        }
    }
}
