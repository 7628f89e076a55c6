package com.example.immortal_cultivation_mod.combat;

/**
 * The pacing of the camera's impact shake on a client: an impulse lasts 7 ticks and fades, and a
 * new one starts no sooner than 16 ticks after the last, so rapid hits cannot keep the camera
 * shaking. Clearing it, as a change of world does, forgets the last impulse.
 */
public final class CombatFeedbackTiming {
    private static final int LENGTH = 7;
    private static final int COOLDOWN = 16;
    private boolean started;
    private long start;

    /** The impulse at this game time and partial tick, from 1 at its start down to 0. */
    public float value(long gameTime, double partialTick) {
        return started ? decay(gameTime - start + partialTick, LENGTH) : 0.0F;
    }

    /** Starts an impulse at this game time unless the last one is still cooling down. */
    public boolean trigger(long gameTime) {
        if (started && gameTime >= start && gameTime - start < COOLDOWN) {
            return false;
        }
        started = true;
        start = gameTime;
        return true;
    }

    public void clear() {
        started = false;
    }

    /** How much an impact at this distance is felt: 1 at the impact, 0 from the range on. */
    public static float distanceWeight(double distance, double range) {
        return distance >= 0.0D && distance < range ? (float) (1.0D - distance / range) : 0.0F;
    }

    /** The fade of an impulse of this length at this age: quadratic from 1 to 0, 0 outside it. */
    public static float decay(double age, double length) {
        if (!(age >= 0.0D && age < length)) {
            return 0.0F;
        }
        double left = 1.0D - age / length;
        return (float) (left * left);
    }
}
