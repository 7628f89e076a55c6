package com.example.immortal_cultivation_mod.network;

/**
 * What the higher weapons and outward Qi show to clients.
 */
public final class HigherWeaponPayloads {
    /** The widest an outward Qi blade is drawn, the same cap its radius has. */
    public static final double MAX_QI_WIDTH = 32.0D;

    private HigherWeaponPayloads() {
    }

    /** The visual shapes: the outward Qi blades by stage, and the cone. */
    public enum Visual {
        QI_RISING,
        QI_FALLING,
        QI_LEVEL,
        QI_CONE;

        /** The blade of a release stage (0 rising, 1 falling, 2 level) or the cone. */
        public static Visual qi(int stage, boolean cone) {
            return cone ? QI_CONE : stage == 0 ? QI_RISING : stage == 1 ? QI_FALLING : QI_LEVEL;
        }
    }

    /** A width as sent and drawn: outward Qi never wider than its cap. */
    public static double clampWidth(Visual visual, double width) {
        return Math.min(width, MAX_QI_WIDTH);
    }
}
