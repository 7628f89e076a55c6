package com.example.immortal_cultivation_mod.physics;

/**
 * The flood dragon's vertical look: the neck turns at most four degrees a tick, from 40 degrees
 * up (negative) to 50 degrees down, and rests at 0.
 */
public final class DragonLookPose {
    private static final float MAX_STEP = 4.0F;
    private static final float UP_LIMIT = -40.0F;
    private static final float DOWN_LIMIT = 50.0F;

    private DragonLookPose() {
    }

    /** The pitch one tick on from current toward target, which is first held within the limits. */
    public static float advance(float current, float target) {
        float goal = Math.max(UP_LIMIT, Math.min(DOWN_LIMIT, target));
        float delta = goal - current;
        return Math.abs(delta) <= MAX_STEP ? goal : current + Math.copySign(MAX_STEP, delta);
    }
}
