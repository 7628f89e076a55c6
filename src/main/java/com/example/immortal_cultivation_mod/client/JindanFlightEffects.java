package com.example.immortal_cultivation_mod.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * How far the client leans a player into the pose of fast flight: in while the server sends the
 * flyer's wake (it sends one only at flight speed, see CultivationFlightVisuals) and the player
 * rides nothing, out once the wake ends. The pose blends in and out over BLEND_TICKS of the
 * player's own ticks.
 */
public final class JindanFlightEffects {
    private static final float BLEND_TICKS = 5.0F;
    private static final Map<UUID, Blend> BLENDS = new HashMap<>();

    private JindanFlightEffects() {
    }

    /** The pose's progress from 0 (upright) to 1 (full flight pose), partialTick into this tick. */
    public static float fastFlightPoseProgress(Player player, float partialTick) {
        CultivationFlightWakes.Wake wake = CultivationFlightWakes.wake(player.m_20148_());
        boolean fast = wake != null && wake.strength() > 0.0F && player.m_20202_() == null;
        float now = player.f_19797_ + partialTick;
        Blend blend = BLENDS.computeIfAbsent(player.m_20148_(), key -> new Blend());
        if (blend.fast != fast) {
            blend.from = blend.progress(now);
            blend.since = now;
            blend.fast = fast;
        }
        float progress = blend.progress(now);
        if (!fast && progress == 0.0F) {
            BLENDS.remove(player.m_20148_());
        }
        return progress;
    }

    private static final class Blend {
        private boolean fast;
        private float from;
        private float since;

        private float progress(float now) {
            float moved = (now - since) / BLEND_TICKS;
            return Mth.m_14036_(fast ? from + moved : from - moved, 0.0F, 1.0F);
        }
    }
}
