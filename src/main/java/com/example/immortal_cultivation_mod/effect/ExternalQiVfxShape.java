package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.phys.Vec3;

/**
 * The shape of an outward Qi blade, shared by its collision, its space fitting and its visuals. The
 * blade is a crescent across its direction of flight, along an axis that is level or tilted ten
 * degrees up or down; it reaches its radius plus a pointed tip to each side and is four times
 * (0.2 + 0.025 × radius) thick to each face.
 */
public final class ExternalQiVfxShape {
    private static final double DIAGONAL_TILT = Math.toRadians(10.0D);

    private ExternalQiVfxShape() {
    }

    /**
     * The blade's axis for a stage: 0 rising, 1 falling, 2 level. It is a unit vector at right
     * angles to the direction, also when the direction is straight up or down.
     */
    public static Vec3 axis(Vec3 forward, int stage) {
        Vec3 direction = forward.m_82541_();
        Vec3 side = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() < 1.0E-8D) {
            side = direction.m_82537_(new Vec3(0.0D, 0.0D, 1.0D));
        }
        side = side.m_82541_();
        Vec3 up = side.m_82537_(direction).m_82541_();
        double tilt = stage == 0 ? DIAGONAL_TILT : stage == 1 ? -DIAGONAL_TILT : 0.0D;
        return side.m_82490_(Math.cos(tilt)).m_82549_(up.m_82490_(Math.sin(tilt))).m_82541_();
    }

    /** How far the pointed tips reach past the radius; thicker blades have longer tips. */
    public static double tipExtension(double radius) {
        return 0.3D * halfThickness(radius);
    }

    /** From the blade's centre to either tip. */
    public static double bladeReach(double radius) {
        return radius + tipExtension(radius);
    }

    /** From the blade's middle plane to either face. */
    public static double halfThickness(double radius) {
        return 4.0D * (0.2D + radius * 0.025D);
    }
}
