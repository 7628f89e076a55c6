package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.phys.Vec3;

/**
 * The geometry of an impact as its clients draw it: a frame along the attack, rings in the plane
 * across it, a burst behind the target, the stages of a massive hit one after the other, and a
 * seeded variation that stays the same from frame to frame.
 */
public final class CombatImpactShapes {
    /** From this intensity on a hit is massive, and its stages follow one another. */
    private static final float MASSIVE = 0.85F;

    private CombatImpactShapes() {
    }

    /** A right-handed frame of unit vectors: forward along the attack, right and up across it. */
    public record Basis(Vec3 forward, Vec3 right, Vec3 up) {
    }

    /**
     * The stages of a massive hit, in the order they show; each has its delay in ticks after the
     * flash.
     */
    public enum Stage {
        FLASH(0.0D),
        SHOCKWAVE(1.0D),
        CRACKS(2.0D),
        DEBRIS(3.0D),
        DUST(5.0D),
        FALLING_ENERGY(8.0D);

        private final double massiveDelay;

        Stage(double massiveDelay) {
            this.massiveDelay = massiveDelay;
        }
    }

    /**
     * The frame of an attack coming in this way. A zero or non-finite direction reads as +z; right
     * is level, and for a straight up or down attack it is the x axis.
     */
    public static Basis basis(Vec3 incoming) {
        Vec3 forward = finite(incoming) && incoming.m_82556_() > 1.0E-12D ? incoming.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 right = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.m_82556_() < 1.0E-8D) {
            right = forward.m_82537_(new Vec3(0.0D, 0.0D, -1.0D));
        }
        right = right.m_82541_();
        return new Basis(forward, right, right.m_82537_(forward).m_82541_());
    }

    public static boolean finite(Vec3 vec) {
        return Double.isFinite(vec.f_82479_) && Double.isFinite(vec.f_82480_) && Double.isFinite(vec.f_82481_);
    }

    /** The point at the angle on a ring of the radius around the origin, across the attack. */
    public static Vec3 ringPoint(Vec3 origin, Basis basis, double radius, double angle) {
        return origin.m_82549_(basis.right().m_82490_(Math.cos(angle) * radius))
                .m_82549_(basis.up().m_82490_(Math.sin(angle) * radius));
    }

    /** The point a burst reaches behind the target: depth and then extra further along the attack. */
    public static Vec3 behind(Vec3 origin, Basis basis, double depth, double extra) {
        return origin.m_82549_(basis.forward().m_82490_(depth + extra));
    }

    /** The ticks a stage waits after the hit: none below a massive hit's intensity. */
    public static double delay(Stage stage, float intensity) {
        return intensity >= MASSIVE ? stage.massiveDelay : 0.0D;
    }

    /** How long the stage has shown at this age of the hit; negative while it waits. */
    public static double elapsed(Stage stage, float intensity, double age) {
        return age - delay(stage, intensity);
    }

    /** A value from 0 to 1 that depends only on the seed and the index. */
    public static double variation(int seed, int index) {
        long mixed = seed * 0x9E3779B97F4A7C15L + index * 0xC2B2AE3D27D4EB4FL;
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        mixed ^= mixed >>> 31;
        return (mixed >>> 11) * 0x1.0p-53;
    }
}
