package com.example.immortal_cultivation_mod.combat;

/**
 * How severe a hit looks, from 0 to 1: the larger of its damage on an absolute scale and its share
 * of the victim's health, so a heavy blow reads heavy even on a cultivator's large health.
 */
public final class CombatFeedbackProfile {
    /** The damage at which the absolute scale reaches 1 - 1/e. */
    private static final double DAMAGE_SCALE = 40.0D;
    private static final float HEAVY = 0.6F;
    private static final float MASSIVE = 0.95F;

    private CombatFeedbackProfile() {
    }

    /** 0 for no, negative or invalid damage; a max health of 0 or less leaves the damage alone. */
    public static float hitIntensity(float damage, float maxHealth) {
        if (!(damage > 0.0F)) {
            return 0.0F;
        }
        double absolute = 1.0D - Math.exp(-damage / DAMAGE_SCALE);
        double share = maxHealth > 0.0F ? damage / (double) maxHealth : 0.0D;
        return (float) Math.min(1.0D, Math.max(absolute, share));
    }

    public static boolean heavy(float intensity) {
        return intensity >= HEAVY;
    }

    public static boolean massive(float intensity) {
        return intensity >= MASSIVE;
    }
}
