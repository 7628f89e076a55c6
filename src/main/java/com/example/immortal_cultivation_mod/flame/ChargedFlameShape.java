package com.example.immortal_cultivation_mod.flame;

import net.minecraft.world.phys.Vec3;

/**
 * The flame a vessel gathers while its bearer charges a shot, in the flame's own frame (the origin
 * at its centre, y up, z the way the bearer looks), by the ticks the charge has been held: a core
 * a quarter block wide kindles until tick 30, swells to a giant ball by tick 70, contracts by
 * 18% from tick 77 to 87, and sheds its shell for the three ticks before the launch at 90. Drawn as
 * tongues, rings and filaments (lines), glowing balls (cores) and shed flakes (leaves), all within
 * a few blocks whatever the age.
 */
public final class ChargedFlameShape {
    /** Each flame's colour, by model index, mortal fire first. */
    private static final int[] COLORS = {
            0xFF8A2A, 0xE0301E, 0xC8782A, 0x4FD25A, 0xFFD23C, 0x7A3CFF, 0x8FD8FF, 0xFF6A00, 0xF4F0FF
    };
    private static final float START_RADIUS = 0.125F;
    private static final float KINDLED_RADIUS = 0.35F;
    private static final float GIANT_RADIUS = 1.2F;
    /** The launch radius is 82% of the giant one. */
    private static final float COMPRESSED = 0.82F;

    private ChargedFlameShape() {
    }

    /** Takes what a shape emits, in the shape's frame; widths, radii and sizes are in blocks. */
    public interface Sink {
        void line(Vec3 from, Vec3 to, float width, int color, float alpha);

        void core(Vec3 center, float radius, int color, float alpha);

        void leaf(Vec3 center, Vec3 direction, float size, int color, float alpha);
    }

    /** The ball's radius after this many ticks of charge. */
    public static float radius(float age) {
        float t = Math.max(0.0F, age);
        if (t < 30.0F) {
            return START_RADIUS + (KINDLED_RADIUS - START_RADIUS) * t / 30.0F;
        }
        if (t < 70.0F) {
            float u = (t - 30.0F) / 40.0F;
            return KINDLED_RADIUS + (GIANT_RADIUS - KINDLED_RADIUS) * u * u * (3.0F - 2.0F * u);
        }
        float u = Math.min(1.0F, Math.max(0.0F, (t - 77.0F) / 10.0F));
        return GIANT_RADIUS * (1.0F - (1.0F - COMPRESSED) * u);
    }

    /** How much of the outer shell shows: whole until 86, gone from 87 to 89, whole again at the launch. */
    public static float shell(float age) {
        if (age <= 86.0F) {
            return 1.0F;
        }
        if (age < 87.0F) {
            return 87.0F - age;
        }
        return age < 89.0F ? 0.0F : Math.min(1.0F, age - 89.0F);
    }

    /**
     * Emits the charged flame of this kind at this age, scaled, swept back while its bearer flies.
     * Detail 1 or 2 (others are held to these) sets how finely it is drawn.
     */
    public static void emit(FlameKind kind, float age, float scale, boolean flying, int detail, Sink sink) {
        int d = Math.max(1, Math.min(2, detail));
        int index = kind.modelIndex();
        int color = color(kind);
        int warm = blend(color, 0xFFFFFF, 0.3F);
        int hot = blend(color, 0xFFFFFF, 0.65F);
        float r = radius(age) * scale;
        float shell = shell(age);
        double phase = age * 0.15D;
        // Each kind turns its own way and twists its tongues its own amount.
        double spin = (index % 2 == 0 ? 1.0D : -1.0D) * (0.4D + 0.05D * index);
        double twist = 0.6D + 0.15D * index;
        float flicker = (float) (0.75D + 0.25D * Math.sin(phase * 3.0D + index));
        float width = 0.02F * scale + 0.05F * r / GIANT_RADIUS;

        int tongues = (6 + index) * d;
        int steps = 8 * d;
        for (int tongue = 0; tongue < tongues; tongue++) {
            double angle = Math.PI * 2.0D * tongue / tongues + phase * spin;
            double lick = 0.5D + 0.5D * Math.sin(phase * 2.0D + tongue * 1.7D);
            Vec3 previous = null;
            for (int step = 0; step <= steps; step++) {
                double u = step / (double) steps;
                double polar = Math.PI * (1.0D - u);
                double around = angle + twist * u;
                double reach = r * (1.0D + 0.25D * u * u * lick);
                Vec3 point = new Vec3(reach * Math.sin(polar) * Math.cos(around),
                        reach * Math.cos(polar) + r * 0.6D * u * u * u * lick,
                        reach * Math.sin(polar) * Math.sin(around) - (flying ? r * u * u : 0.0D));
                if (previous != null) {
                    sink.line(previous, point, width, color, 0.85F * shell * flicker);
                }
                previous = point;
            }
        }

        int rings = 4 * d;
        int around = 12 * d;
        for (int ring = 0; ring < rings; ring++) {
            double polar = Math.PI * (ring + 1) / (rings + 1);
            double swell = r * Math.sin(polar) * (1.0D + 0.06D * Math.sin(phase * 4.0D + ring));
            for (int step = 0; step < around; step++) {
                double a = Math.PI * 2.0D * step / around - phase * spin;
                double b = Math.PI * 2.0D * (step + 1) / around - phase * spin;
                double y = r * Math.cos(polar);
                sink.line(new Vec3(swell * Math.cos(a), y, swell * Math.sin(a)),
                        new Vec3(swell * Math.cos(b), y, swell * Math.sin(b)), width * 0.6F, warm, 0.5F * shell);
            }
        }

        // The filaments of the core stay lit when the shell is shed.
        float coreRadius = r * (0.35F + 0.25F * (1.0F - shell));
        int filaments = 6 * d;
        int lengths = 4 * d;
        for (int filament = 0; filament < filaments; filament++) {
            double tilt = Math.PI * (filament + 0.5D) / filaments;
            Vec3 previous = null;
            for (int step = 0; step <= lengths; step++) {
                double u = step / (double) lengths;
                double a = -phase * 2.0D * spin + filament * 2.4D + u * Math.PI;
                double reach = coreRadius * (0.3D + 0.7D * u);
                Vec3 point = new Vec3(reach * Math.sin(tilt) * Math.cos(a), reach * Math.cos(tilt),
                        reach * Math.sin(tilt) * Math.sin(a));
                if (previous != null) {
                    sink.line(previous, point, width * 0.5F, hot, 0.9F);
                }
                previous = point;
            }
        }
        if (flying) {
            for (int streak = 0; streak < 6 * d; streak++) {
                double a = Math.PI * 2.0D * streak / (6 * d) + phase;
                double x = r * 0.5D * Math.cos(a);
                double y = r * 0.5D * Math.sin(a);
                for (int step = 0; step < 3; step++) {
                    sink.line(new Vec3(x, y, -r * (0.5D + 0.6D * step)), new Vec3(x, y, -r * (1.1D + 0.6D * step)),
                            width * 0.7F, color, 0.6F * flicker / (step + 1));
                }
            }
        }

        sink.core(Vec3.f_82478_, coreRadius, hot, 0.95F);
        sink.core(Vec3.f_82478_, r * 0.95F, color, 0.05F + 0.3F * shell);
        int embers = 2 * d + index % 3;
        for (int ember = 0; ember < embers; ember++) {
            double a = phase * spin * 1.5D + Math.PI * 2.0D * ember / embers;
            sink.core(new Vec3(r * 1.1D * Math.cos(a), r * 0.3D * Math.sin(a * 2.0D), r * 1.1D * Math.sin(a)),
                    r * 0.08F, warm, flicker);
        }

        int flakes = (3 + index) * d;
        for (int flake = 0; flake < flakes; flake++) {
            double rise = (phase * 0.3D + flake * 0.37D) % 1.0D;
            double a = flake * 2.4D + phase * spin;
            Vec3 direction = new Vec3(Math.cos(a), 0.5D, Math.sin(a)).m_82541_();
            sink.leaf(new Vec3(r * 0.7D * Math.cos(a), r * (1.3D + 0.4D * rise), r * 0.7D * Math.sin(a)), direction,
                    r * 0.12F, warm, (float) (shell * (1.0D - rise)));
        }
    }

    /** The flame's colour, as 0xRRGGBB. */
    static int color(FlameKind kind) {
        return COLORS[kind.modelIndex()];
    }

    /** Each channel of from moved toward to by the share t. */
    static int blend(int from, int to, float t) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = from >> shift & 255;
            int b = to >> shift & 255;
            result |= Math.round(a + (b - a) * t) << shift;
        }
        return result;
    }
}
