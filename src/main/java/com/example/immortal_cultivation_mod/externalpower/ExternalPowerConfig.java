package com.example.immortal_cultivation_mod.externalpower;

/** Switches and numbers of the external power scaling. */
public final class ExternalPowerConfig {
    /** Master switch: off leaves every external hit unchanged. */
    public static final Switch ENABLED = new Switch(true);
    /** Vanilla damage with no external mob, projectile or weapon is scaled only when on. */
    public static final Switch VANILLA = new Switch(false);

    private static final Settings DEFAULTS = new Settings(
            new double[] {1.0, .25, .05, .01, .004, .001}, .5, new Thresholds(1.0, 1.0, 3.0, 2));

    private ExternalPowerConfig() {
    }

    public static Settings defaults() {
        return DEFAULTS;
    }

    /** One boolean setting. */
    public static final class Switch {
        private volatile boolean value;

        Switch(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        public void set(boolean value) {
            this.value = value;
        }
    }

    /**
     * Damage score = log10(damage / unit) + offset, so 10 scores 2 and 100 000 scores 6. A score
     * above damageTierOffset gives tiers; damage alone gives at most damageOnlyCap.
     */
    public record Thresholds(double unit, double offset, double damageTierOffset, int damageOnlyCap) {
    }

    /**
     * Multipliers by tier difference (attack tier minus target tier): below[0] at 0, below[i] at -i,
     * the last for anything lower; each tier above adds perTierAbove.
     */
    public record Settings(double[] below, double perTierAbove, Thresholds thresholds) {
        public double multiplier(int difference) {
            if (difference >= 0) {
                return 1.0 + perTierAbove * difference;
            }
            return below[Math.min(-difference, below.length - 1)];
        }
    }
}
