package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.phys.Vec3;

/**
 * A raindrop under realm pressure: while the field holds it, it hangs where it is; once released,
 * it falls again under gravity, from rest.
 */
public final class PressureRainMotion {
    /** Per tick, as the host's particles fall. */
    private static final double GRAVITY = 0.04D;
    private static final double DRAG = 0.98D;

    /** A drop's position and its vertical velocity in blocks per tick (negative falls). */
    public record Step(Vec3 position, double velocity) {
    }

    private PressureRainMotion() {
    }

    /** One tick: a held drop stays put with no velocity; a released one falls. */
    public static Step advance(Vec3 position, double velocity, boolean held) {
        if (held) {
            return new Step(position, 0.0D);
        }
        double next = (velocity - GRAVITY) * DRAG;
        return new Step(position.m_82520_(0.0D, next, 0.0D), next);
    }
}
