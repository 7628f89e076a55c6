package com.example.immortal_cultivation_mod.flame;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * A charged shot's impact, in the frame of its centre, by ticks since it landed: the shell first
 * gives a little, then bursts out to the crater's radius by tick 5 and is gone by tick 30; the
 * crater burns on, cooling, until it goes out at 600 ticks (thirty seconds). Everything it emits
 * stays inside the crater's sphere, and one seed gives one layout.
 */
public final class FlameImpactShape {
    /** The size of the shot the shell starts from. */
    private static final float SHOT_RADIUS = 0.9F;
    private static final float EXPIRY = 600.0F;

    private FlameImpactShape() {
    }

    /**
     * The shell's radius: start at impact, 70% of it a tick later, the crater's radius (terminal)
     * from tick 5, and 0 from tick 30.
     */
    public static float expansionRadius(float age, float start, float terminal) {
        float t = Math.max(0.0F, age);
        if (t >= 30.0F) {
            return 0.0F;
        }
        if (t >= 5.0F) {
            return terminal;
        }
        float squeezed = start * 0.7F;
        if (t < 1.0F) {
            return start + (squeezed - start) * t;
        }
        float u = 1.0F - (t - 1.0F) / 4.0F;
        return squeezed + (terminal - squeezed) * (1.0F - u * u);
    }

    /** The glow of the crater: 1 at impact, falling to 0 at thirty seconds. */
    public static float intensity(float age) {
        float left = 1.0F - Math.max(0.0F, age) / EXPIRY;
        return left <= 0.0F ? 0.0F : left * left;
    }

    /**
     * Emits the impact of this kind at this age in a crater of this radius, laid out by the seed;
     * detail 1 or 2 (others are held to these). Nothing once the crater has gone out.
     */
    public static void emit(FlameKind kind, float age, float radius, long seed, int detail, ChargedFlameShape.Sink sink) {
        float glow = intensity(age);
        if (glow <= 0.0F) {
            return;
        }
        int d = Math.max(1, Math.min(2, detail));
        int index = kind.modelIndex();
        int color = ChargedFlameShape.color(kind);
        int hot = ChargedFlameShape.blend(color, 0xFFFFFF, 0.65F);
        int ash = ChargedFlameShape.blend(color, 0x202020, 0.6F);
        // Widths and sizes are shares of the radius, and every point stays within 97% of it, so a
        // line's width never pokes out of the crater.
        float width = radius * 0.015F;
        Random random = new Random(seed * 31L + kind.ordinal());

        float shellRadius = expansionRadius(age, Math.min(SHOT_RADIUS, radius), radius) * 0.97F;
        if (shellRadius > 0.0F) {
            float fade = age < 16.0F ? 1.0F : (30.0F - age) / 14.0F;
            int rings = 6 * d;
            int around = 16 * d;
            for (int ring = 0; ring < rings; ring++) {
                double polar = Math.PI * (ring + 1) / (rings + 1);
                for (int step = 0; step < around; step++) {
                    sink.line(sphere(shellRadius, polar, Math.PI * 2.0D * step / around),
                            sphere(shellRadius, polar, Math.PI * 2.0D * (step + 1) / around), width, color, 0.8F * fade);
                }
            }
            int meridians = 8 * d;
            for (int meridian = 0; meridian < meridians; meridian++) {
                double angle = Math.PI * 2.0D * meridian / meridians + age * 0.05D;
                for (int step = 0; step < meridians; step++) {
                    sink.line(sphere(shellRadius, Math.PI * step / meridians, angle),
                            sphere(shellRadius, Math.PI * (step + 1) / meridians, angle), width, hot, 0.6F * fade);
                }
            }
            sink.core(Vec3.f_82478_, shellRadius * 0.5F, hot, fade);
        }

        // Tongues rise from the crater's bowl toward its centre; each kind has its own count and lean.
        int tongues = (16 + 2 * index) * d;
        double lean = (index - 4) * 0.1D;
        for (int tongue = 0; tongue < tongues; tongue++) {
            Vec3 base = bowl(random).m_82490_(radius * 0.9D);
            double offset = random.nextDouble() * Math.PI * 2.0D;
            double height = radius * 0.35D * (0.6D + 0.4D * Math.sin(age * 0.3D + offset));
            Vec3 previous = base;
            for (int step = 1; step <= 6; step++) {
                double u = step / 6.0D;
                double sway = radius * 0.05D * u * Math.sin(age * 0.2D + offset + lean * step);
                Vec3 point = base.m_82490_(1.0D - 0.5D * u).m_82520_(sway, height * u, sway * lean);
                sink.line(previous, point, width, step < 3 ? hot : color, glow * (float) (1.0D - 0.5D * u));
                previous = point;
            }
        }
        int rim = 24 * d;
        double rimY = -0.2D * radius;
        double rimRadius = Math.sqrt(0.95D * 0.95D * radius * radius - rimY * rimY);
        for (int step = 0; step < rim; step++) {
            double a = Math.PI * 2.0D * step / rim;
            double b = Math.PI * 2.0D * (step + 1) / rim;
            sink.line(new Vec3(rimRadius * Math.cos(a), rimY, rimRadius * Math.sin(a)),
                    new Vec3(rimRadius * Math.cos(b), rimY, rimRadius * Math.sin(b)), width, color, glow * 0.7F);
        }

        sink.core(new Vec3(0.0D, -0.5D * radius, 0.0D), radius * 0.3F, color, glow * 0.5F);
        int embers = 12 * d + index;
        for (int ember = 0; ember < embers; ember++) {
            Vec3 start = inside(random).m_82490_(radius * 0.5D);
            double rise = (age / 200.0D + random.nextDouble()) % 1.0D;
            sink.core(start.m_82520_(0.0D, rise * radius * 0.3D, 0.0D), radius * (0.02F + 0.03F * random.nextFloat()),
                    hot, glow * (float) (1.0D - rise));
        }
        int flakes = 10 * d + 2 * index;
        for (int flake = 0; flake < flakes; flake++) {
            Vec3 at = inside(random).m_82490_(radius * 0.7D);
            double turn = age * 0.1D + flake;
            sink.leaf(at, new Vec3(Math.cos(turn), 0.3D, Math.sin(turn)).m_82541_(), Math.min(3.0F, radius * 0.03F),
                    ash, glow * 0.8F);
        }
    }

    private static Vec3 sphere(double radius, double polar, double angle) {
        return new Vec3(radius * Math.sin(polar) * Math.cos(angle), radius * Math.cos(polar),
                radius * Math.sin(polar) * Math.sin(angle));
    }

    /** A unit vector into the lower half of the sphere. */
    private static Vec3 bowl(Random random) {
        return sphere(1.0D, Math.PI * (0.55D + 0.45D * random.nextDouble()), random.nextDouble() * Math.PI * 2.0D);
    }

    /** A point within the unit ball. */
    private static Vec3 inside(Random random) {
        return sphere(Math.cbrt(random.nextDouble()), Math.acos(1.0D - 2.0D * random.nextDouble()),
                random.nextDouble() * Math.PI * 2.0D);
    }
}
