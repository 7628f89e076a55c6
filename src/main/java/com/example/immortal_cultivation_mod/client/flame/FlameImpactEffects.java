package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.client.SpellVfxClient;
import com.example.immortal_cultivation_mod.effect.CombatImpactShapes;
import com.example.immortal_cultivation_mod.flame.FlameImpactShape;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.network.FlameImpactPayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The charged flame impacts this client was told of, each once by its id, kept while their
 * aftermath glows: 600 ticks from the game time it arrived; the spells' visuals draw them.
 */
public final class FlameImpactEffects {
    public static final int LIFETIME = 600;
    private static final int DETAIL = 1;
    private static final Map<UUID, Impact> ACTIVE = new LinkedHashMap<>();

    /** An impact and the game time it began. */
    public record Impact(FlameImpactPayload payload, long start) {
    }

    private FlameImpactEffects() {
    }

    /** Keeps an impact of the level's own dimension; a repeated one keeps its first start. */
    public static synchronized void add(Level level, FlameImpactPayload payload) {
        if (level == null || !level.m_46472_().m_135782_().equals(payload.dimension())) return;
        ACTIVE.putIfAbsent(payload.impactId(), new Impact(payload, level.m_46467_()));
    }

    /** Draws each impact still glowing in the level as its flame's burst and aftermath, by its age. */
    public static void draw(SpellVfxClient.Quads quads, Level level, Vec3 camera, float partialTick) {
        for (Impact impact : active(level)) {
            FlameImpactPayload payload = impact.payload();
            if (!level.m_46472_().m_135782_().equals(payload.dimension())) continue;
            FlameImpactShape.emit(FlameKind.fromId(payload.flame()), level.m_46467_() - impact.start() + partialTick,
                    payload.radius(), payload.seed(), DETAIL, new ChargedFlameRenderer.Strokes(quads,
                            payload.center().m_82546_(camera), CombatImpactShapes.basis(new Vec3(0.0D, 1.0D, 0.0D))));
        }
    }

    /** The impacts still glowing in the level at its game time; the cooled ones are let go. */
    public static synchronized List<Impact> active(Level level) {
        long now = level.m_46467_();
        ACTIVE.values().removeIf(impact -> now - impact.start() >= LIFETIME || now < impact.start());
        return new ArrayList<>(ACTIVE.values());
    }
}
