package com.example.immortal_cultivation_mod.fate;

/**
 * How Luck weighs on chances: each rule gives the chance for a Luck of 0 to 100, the ordinary
 * being's 50 giving the plain chance.
 */
public final class LuckRules {
    private LuckRules() {
    }

    /** The chance that a stretch of exploring turns up an opportunity: 10% at Luck 50, 15% at 100. */
    public static double opportunityChance(int luck) {
        return 0.05D + Math.max(0, Math.min(100, luck)) * 0.001D;
    }

    /** A rare drop's chance for its killer's Luck: the base chance at 50, 60% more at 100, 60% less at 0. */
    public static double lootChance(double base, int luck) {
        return base * (1.0D + 0.6D * (Math.max(0, Math.min(100, luck)) - 50) / 50.0D);
    }
}
