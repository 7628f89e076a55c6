/*
 * Four ship tiers, each fixing a level number, a dimension value, a maximum speed, an energy
 * capacity and an RGB border colour; byLevel maps a stored level back to a tier.
 */
package com.example.immortal_cultivation_mod.lingzhou;

import net.minecraft.util.Mth;

public enum LingzhouTier {
    LOW(1, 100, 0.22D, 25_000, 0x66D9C7),
    MEDIUM(2, 200, 0.28D, 50_000, 0x62A8FF),
    HIGH(3, 400, 0.36D, 100_000, 0xD7A84A),
    SECT(4, 800, 0.46D, 250_000, 0xD985FF);

    private final int level;
    private final int dimension;
    private final double maximumSpeed;
    private final int energyCapacity;
    private final int borderColor;

    LingzhouTier(int level, int dimension, double maximumSpeed, int energyCapacity, int borderColor) {
        this.level = level;
        this.dimension = dimension;
        this.maximumSpeed = maximumSpeed;
        this.energyCapacity = energyCapacity;
        this.borderColor = borderColor;
    }

    public int level() {
        return level;
    }

    public int dimension() {
        return dimension;
    }

    /**
     * The number required equals the tier level, so LOW needs 1 and SECT needs 4.
     */
    public int requiredZhenpan() {
        return level;
    }

    public double maximumSpeed() {
        return maximumSpeed;
    }

    public int energyCapacity() {
        return energyCapacity;
    }

    public int borderColor() {
        return borderColor;
    }

    /**
     * Clamps into 1..4 and relies on declaration order matching the levels: 3 gives HIGH, while 0
     * or -5 give LOW and 9 gives SECT.
     */
    public static LingzhouTier byLevel(int level) {
        return values()[Mth.m_14045_(level, 1, values().length) - 1];
    }
}
