package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Golden Core tribulation a player must live through after condensing a core. It lasts
 * DURATION_TICKS of game time; surviving it keeps the core with its quality, dying in it cracks
 * the core and drops the player to half-step Golden Core.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class JindanTribulation {
    private static final long DURATION_TICKS = 600L;
    private static final Map<UUID, Trial> ACTIVE = new ConcurrentHashMap<>();

    private record Trial(String quality, long endsAt) {
    }

    private JindanTribulation() {
    }

    public static void start(ServerPlayer player, String quality) {
        ACTIVE.put(player.m_20148_(), new Trial(quality, player.m_9236_().m_46467_() + DURATION_TICKS));
    }

    public static boolean isActive(ServerPlayer player) {
        return ACTIVE.containsKey(player.m_20148_());
    }

    public static void clear(ServerPlayer player) {
        ACTIVE.remove(player.m_20148_());
    }

    /**
     * Fails the player's tribulation: the core cracks ("liedan") and the player falls to half-step
     * Golden Core with no progress, out of meditation. False when no tribulation was active.
     */
    public static boolean failOnDeath(ServerPlayer player) {
        if (ACTIVE.remove(player.m_20148_()) == null) {
            return false;
        }
        ModAttachments.setData(player, ModAttachments.getData(player)
                .withCultivationLevel(CultivationLevels.HALF_STEP_JINDAN)
                .withCultivationProgress(0L)
                .withMeditating(false));
        ServerEvents.setJindanQuality(player, "liedan");
        ServerEvents.syncPlayerData(player);
        return true;
    }

    /**
     * Ends a tribulation the player has lived through; the core keeps the quality it began with.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        Trial trial = ACTIVE.get(player.m_20148_());
        if (trial != null && player.m_9236_().m_46467_() >= trial.endsAt()) {
            ACTIVE.remove(player.m_20148_());
            ServerEvents.setJindanQuality(player, trial.quality());
        }
    }
}
