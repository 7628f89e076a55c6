package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.phys.Vec3;

/**
 * The shape of an outward Qi blade, shared by its collision, its space fitting and its visuals. The
 * blade is a crescent across its direction of flight, along an axis that is level or tilted ten
 * degrees up or down; it reaches its radius plus a pointed tip to each side and is four times
 * (0.2 + 0.025 × radius) thick to each face. Along its length, from -1 at one tip to 1 at the
 * other, it is cut into 36 sections of equal length: each is one invisible particle of the blade,
 * cutting and hitting on its own, and one strip of its visual.
 */
public final class ExternalQiVfxShape {
    private static final double DIAGONAL_TILT = Math.toRadians(10.0D);
    private static final int SECTIONS = 36;
    /** How far back the crescent's tips bow, at most. */
    private static final double MAX_BOW = 0.9D;

    /**
     * The sections still active, one bit each: 0 to 63 in low, 64 to 127 in high. A section past
     * either word is never active.
     */
    public record BladeMask(long low, long high) {
        public boolean active(int section) {
            if (section < 0 || section >= 128) {
                return false;
            }
            long word = section < 64 ? low : high;
            return (word >>> (section & 63) & 1L) != 0L;
        }

        /** This mask with the section consumed. */
        public BladeMask without(int section) {
            if (section < 0 || section >= 128) {
                return this;
            }
            long bit = 1L << (section & 63);
            return section < 64 ? new BladeMask(low & ~bit, high) : new BladeMask(low, high & ~bit);
        }
    }

    private ExternalQiVfxShape() {
    }

    /**
     * The blade's axis for a stage: 0 rising, 1 falling, 2 level. It is a unit vector at right
     * angles to the direction, also when the direction is straight up or down, and points to the
     * flight's left: a blade flying south (+z) runs from its -1 tip in the west to its 1 tip in
     * the east.
     */
    public static Vec3 axis(Vec3 forward, int stage) {
        Vec3 direction = forward.m_82541_();
        Vec3 side = new Vec3(0.0D, 1.0D, 0.0D).m_82537_(direction);
        if (side.m_82556_() < 1.0E-8D) {
            side = new Vec3(0.0D, 0.0D, 1.0D).m_82537_(direction);
        }
        side = side.m_82541_();
        Vec3 up = direction.m_82537_(side).m_82541_();
        double tilt = stage == 0 ? DIAGONAL_TILT : stage == 1 ? -DIAGONAL_TILT : 0.0D;
        return side.m_82490_(Math.cos(tilt)).m_82549_(up.m_82490_(Math.sin(tilt))).m_82541_();
    }

    /**
     * How far the long pointed tips reach past the radius: three tenths of the half thickness and
     * three fifths of the radius, so thicker blades have longer tips.
     */
    public static double tipExtension(double radius) {
        return 0.3D * halfThickness(radius) + 0.6D * radius;
    }

    /** From the blade's centre to either tip. */
    public static double bladeReach(double radius) {
        return radius + tipExtension(radius);
    }

    /** From the blade's middle plane to either face. */
    public static double halfThickness(double radius) {
        return 4.0D * (0.2D + radius * 0.025D);
    }

    /** Blades of every size have 36 sections. */
    public static int sectionCount(double radius) {
        return SECTIONS;
    }

    /** Every section of a fresh blade. */
    public static BladeMask allSections(double radius) {
        return new BladeMask((1L << SECTIONS) - 1L, 0L);
    }

    /** Where the section starts along the blade, from -1 to 1. */
    public static double particleStart(double radius, int index) {
        return -1.0D + 2.0D * index / sectionCount(radius);
    }

    /** Where the section ends, which is where the next one starts. */
    public static double particleEnd(double radius, int index) {
        return particleStart(radius, index + 1);
    }

    /** The section at a place along the blade; the tips belong to the end sections. */
    public static int section(double radius, double along) {
        int count = sectionCount(radius);
        return Math.max(0, Math.min(count - 1, (int) Math.floor((along + 1.0D) * 0.5D * count)));
    }

    /** Whether the place along the blade is on it and its section is still active. */
    public static boolean sectionActive(BladeMask mask, double radius, double along) {
        return Math.abs(along) <= 1.0D && mask.active(section(radius, along));
    }

    /**
     * The blade's thickness at a place along it, as a share of the full: 1 in the middle, easing
     * to 3/4 where the body meets the tip, then narrowing straight to 0 at the point.
     */
    public static double bladeTaper(double radius, double along) {
        double distance = Math.abs(along);
        if (distance >= 1.0D) {
            return 0.0D;
        }
        double body = radius / bladeReach(radius);
        if (distance <= body) {
            double share = distance / Math.max(body, 1.0E-9D);
            return 1.0D - 0.25D * share * share;
        }
        return 0.75D * (1.0D - distance) / (1.0D - body);
    }

    /**
     * The point of the crescent at a place along the blade: out along the axis to the blade's
     * reach, and bowed back against its flight towards the tips, by at most 0.9 blocks.
     */
    public static Vec3 crescent(Vec3 center, Vec3 forward, Vec3 axis, double radius, double along) {
        double bow = Math.min(MAX_BOW, 0.3D * radius) * along * along;
        return center.m_82549_(axis.m_82490_(along * bladeReach(radius))).m_82546_(forward.m_82490_(bow));
    }
}
