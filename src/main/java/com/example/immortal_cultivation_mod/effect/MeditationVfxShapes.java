package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.phys.Vec3;

/**
 * The Qi around a meditating cultivator, in the frame of the seated body (the origin at its feet,
 * y up): four streams winding up round it and motes circling at chest height, all within 2.6
 * blocks, however long the meditation lasts.
 */
public final class MeditationVfxShapes {
    private static final int STREAMS = 4;
    private static final int COLOR = 0xC8F0FF;

    private MeditationVfxShapes() {
    }

    /** Emits the streams, each of this many segments, and half as many motes, at this age in ticks. */
    public static void emit(double age, SpellRibbonShapes.Sink sink, int detail) {
        int steps = Math.max(4, detail);
        // Only the phase moves with age, so a long session stays the same size.
        double phase = (age % 1200.0D) * 0.05D;
        float breath = (float) (0.75D + 0.25D * Math.sin(phase * 2.0D));
        for (int stream = 0; stream < STREAMS; stream++) {
            Vec3 previous = null;
            for (int step = 0; step <= steps; step++) {
                double u = step / (double) steps;
                double angle = phase + stream * Math.PI * 2.0D / STREAMS + u * Math.PI * 3.0D;
                double radius = 0.9D + 0.5D * Math.sin(u * Math.PI);
                Vec3 point = new Vec3(Math.cos(angle) * radius, 0.2D + 1.6D * u, Math.sin(angle) * radius);
                if (previous != null) {
                    double swell = Math.sin((u - 0.5D / steps) * Math.PI);
                    sink.segment(previous, point, 0.03D + 0.03D * swell, (float) (breath * swell));
                }
                previous = point;
            }
        }
        int motes = steps / 2;
        for (int mote = 0; mote < motes; mote++) {
            double angle = -phase * 0.7D + mote * Math.PI * 2.0D / motes;
            sink.mote(new Vec3(Math.cos(angle) * 1.2D, 1.0D + 0.2D * Math.sin(angle * 3.0D), Math.sin(angle) * 1.2D),
                    0.05D, COLOR, breath);
        }
    }
}
