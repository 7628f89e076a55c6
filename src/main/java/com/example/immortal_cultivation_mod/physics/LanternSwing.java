package com.example.immortal_cultivation_mod.physics;

import net.minecraft.world.phys.Vec3;

/**
 * The swing of a lantern hanging from the hand: two damped pendulums, one swinging sideways (roll,
 * about the forward axis) and one swinging front to back (pitch, about the right axis), driven by
 * the hand's acceleration at a fixed 120 steps per second. The bail stops the swing at 30 degrees
 * either way. A pause takes no step; a long stall or a teleport hangs the lantern straight again.
 */
public final class LanternSwing {
    private static final double STEPS_PER_SECOND = 120.0;
    private static final double STEP = 1.0 / STEPS_PER_SECOND;
    private static final double GRAVITY = 9.81;
    /** Blocks from the hand to the lantern's centre of mass. */
    private static final double PENDULUM_LENGTH = 0.4;
    /** Damping of the swing's angular velocity, per second (the hand and the bail's friction). */
    private static final double DAMPING = 4.0;
    /** Radians the bail lets the lantern swing from hanging straight down. */
    private static final double STOP = Math.toRadians(30.0);
    /** Seconds without an update after which the lantern hangs straight again. */
    private static final double MAX_GAP = 0.25;
    /** Blocks the hand may jump between two updates before the move counts as a teleport. */
    private static final double TELEPORT_DISTANCE = 8.0;

    private double roll;
    private double rollSpeed;
    private double pitch;
    private double pitchSpeed;

    private boolean started;
    private double lastTime;
    private long lastStep;
    private Vec3 lastAnchor;
    /** Where the hand was at the last fixed step, or null before a step. */
    private Vec3 stepAnchor;
    /** The hand's velocity over the last fixed step, or null before one is known. */
    private Vec3 stepVelocity;

    /**
     * The sideways swing in degrees, about the forward axis: positive when the lantern hangs out
     * toward the right.
     */
    public double roll() {
        return Math.toDegrees(roll);
    }

    /**
     * The front-to-back swing in degrees, about the right axis: positive when the lantern hangs out
     * forward.
     */
    public double pitch() {
        return Math.toDegrees(pitch);
    }

    /**
     * Runs the swing to {@code time} (seconds) with the hand at {@code anchor}, its right and forward
     * along {@code right} and {@code forward}. Every fixed step due since the last call is taken with
     * the hand moved in a straight line from its last position, and the hand's acceleration over
     * the steps swings the lantern the other way. The first call only places the hand, and the first
     * two steps after it learn the hand's motion without swinging; a call at the same time takes no
     * step; a time running backwards, a gap over 0.25 s or a jump over 8 blocks hangs the lantern
     * straight at rest.
     */
    public void advance(double time, Vec3 anchor, Vec3 right, Vec3 forward) {
        if (Double.isNaN(time) || !Double.isFinite(anchor.f_82479_) || !Double.isFinite(anchor.f_82480_)
                || !Double.isFinite(anchor.f_82481_)) return;
        if (!started || time < lastTime || time - lastTime > MAX_GAP
                || anchor.m_82554_(lastAnchor) > TELEPORT_DISTANCE) {
            reset(time, anchor);
            return;
        }
        if (time == lastTime) return;
        Vec3 sideways = unit(right);
        Vec3 ahead = unit(forward);
        long due = stepIndex(time);
        for (long step = lastStep + 1; step <= due; ++step) {
            double along = (step / STEPS_PER_SECOND - lastTime) / (time - lastTime);
            along = Math.min(1.0, Math.max(0.0, along));
            step(along >= 1.0 ? anchor : lastAnchor.m_165921_(anchor, along), sideways, ahead);
        }
        lastStep = Math.max(lastStep, due);
        lastTime = time;
        lastAnchor = anchor;
    }

    /** One fixed step of both pendulums with the hand at {@code hand}. */
    private void step(Vec3 hand, Vec3 right, Vec3 forward) {
        if (stepAnchor == null) {
            // A reset falls between steps: the first step only places the hand.
            stepAnchor = hand;
            return;
        }
        Vec3 velocity = hand.m_82546_(stepAnchor).m_82490_(STEPS_PER_SECOND);
        // The first step after a reset only learns the hand's velocity: a hand already moving is
        // not a sudden jerk.
        Vec3 acceleration = stepVelocity == null ? Vec3.f_82478_
            : velocity.m_82546_(stepVelocity).m_82490_(STEPS_PER_SECOND);
        stepAnchor = hand;
        stepVelocity = velocity;
        // Seen from the hand, its acceleration is a pull the other way, added to gravity.
        double weight = Math.max(0.0, GRAVITY + acceleration.f_82480_);
        double push = -acceleration.m_82526_(right);
        double shove = -acceleration.m_82526_(forward);
        rollSpeed += (push * Math.cos(roll) - weight * Math.sin(roll)) / PENDULUM_LENGTH * STEP;
        pitchSpeed += (shove * Math.cos(pitch) - weight * Math.sin(pitch)) / PENDULUM_LENGTH * STEP;
        double keep = Math.exp(-DAMPING * STEP);
        rollSpeed *= keep;
        pitchSpeed *= keep;
        roll += rollSpeed * STEP;
        pitch += pitchSpeed * STEP;
        // At the bail's stop the lantern loses the speed that would carry it further.
        if (Math.abs(roll) > STOP) {
            roll = Math.copySign(STOP, roll);
            if (rollSpeed * roll > 0.0) rollSpeed = 0.0;
        }
        if (Math.abs(pitch) > STOP) {
            pitch = Math.copySign(STOP, pitch);
            if (pitchSpeed * pitch > 0.0) pitchSpeed = 0.0;
        }
    }

    /** Hangs the lantern straight at rest with the hand at {@code anchor} at {@code time}. */
    private void reset(double time, Vec3 anchor) {
        roll = 0.0;
        rollSpeed = 0.0;
        pitch = 0.0;
        pitchSpeed = 0.0;
        started = true;
        lastTime = time;
        lastStep = stepIndex(time);
        lastAnchor = anchor;
        stepAnchor = null;
        stepVelocity = null;
    }

    /** The number of whole fixed steps up to {@code time}, tolerant of rounding in tick/120. */
    private static long stepIndex(double time) {
        return (long) Math.floor(time * STEPS_PER_SECOND + 1.0e-6);
    }

    /** The direction as a unit vector, or zero when it has no length. */
    private static Vec3 unit(Vec3 direction) {
        double size = direction.m_82553_();
        return size > 1.0e-9 && Double.isFinite(size) ? direction.m_82490_(1.0 / size) : Vec3.f_82478_;
    }
}
