package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.forgecompat.IPayloadContext;
import com.example.immortal_cultivation_mod.network.CultivationFlightPayloads;
import com.example.immortal_cultivation_mod.physics.CultivationFlightTrail;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The flight wakes the client keeps for drawing, one per flyer, as the server's trail payloads feed
 * them: each payload adds the flyer's position where the client sees it to the flyer's wake, or
 * ends the wake, and drops the wakes whose samples have all aged out.
 */
public final class CultivationFlightWakes {
    private static final Map<UUID, Wake> WAKES = new HashMap<>();

    private CultivationFlightWakes() {
    }

    public static void handle(CultivationFlightPayloads.Trail payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Level level = context.player() == null ? null : context.player().m_9236_();
            if (level == null || !level.m_46472_().m_135782_().equals(payload.dimension())) return;
            long now = level.m_46467_();
            Entity flyer = level.m_6815_(payload.entityId());
            if (payload.strength() > 0.0F && flyer != null && flyer.m_20148_().equals(payload.entity())) {
                Wake wake = WAKES.computeIfAbsent(payload.entity(), key -> new Wake());
                wake.color = payload.color();
                wake.strength = payload.strength();
                wake.trail.sample(flyer.m_20182_(), now);
            } else if (WAKES.containsKey(payload.entity())) {
                WAKES.get(payload.entity()).strength = 0.0F;
            }
            WAKES.values().removeIf(wake -> {
                wake.trail.prune(now);
                return wake.trail.size() == 0;
            });
        });
    }

    /** The flyer's wake; null when it has none. */
    public static Wake wake(UUID flyer) {
        return WAKES.get(flyer);
    }

    /** A flyer's wake, its colour (0xRRGGBB) and how strongly it is drawn; 0 once it has ended. */
    public static final class Wake {
        private final CultivationFlightTrail trail = new CultivationFlightTrail();
        private int color;
        private float strength;

        public CultivationFlightTrail trail() {
            return trail;
        }

        public int color() {
            return color;
        }

        public float strength() {
            return strength;
        }
    }
}
