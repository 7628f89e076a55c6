package com.example.immortal_cultivation_mod.physics;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * A whip's lash as a chain of 33 nodes joined by 32 segments of equal rest length, simulated with
 * position-based dynamics (Verlet integration, then segment-length projection) at a fixed 120 steps
 * per second whatever the frame rate. Node 0 is the socket in the hand and node 1 the end of the
 * stiff first link along the handle; both follow the hand exactly, the other nodes carry momentum
 * and fall under gravity, slowed by air drag. A repeated time (a paused game) takes no step; a long
 * stall or a teleport lays the lash out afresh instead of letting it whip across the gap.
 */
public final class WhipRope {
    /** Nodes along the lash, from the socket (0) to the tip (32). */
    static final int NODES = 33;
    private static final int SEGMENTS = NODES - 1;

    /** Contacts with nothing: the lash moves through open air. */
    public static final WhipContacts AIR = new WhipContacts(List.of());

    private static final double STEPS_PER_SECOND = 120.0;
    private static final double STEP = 1.0 / STEPS_PER_SECOND;
    private static final double GRAVITY = 9.81;
    /** Gauss-Seidel passes over the segments per step. */
    private static final int ITERATIONS = 64;
    /** Damping of the lash's own material, per second, on top of the air drag. */
    private static final double INTERNAL_DAMPING = 0.4;
    /** Seconds without an update after which the lash is laid out again rather than stepped. */
    private static final double MAX_GAP = 0.25;
    /** Blocks the hand may jump between two updates before the move counts as a teleport. */
    private static final double TELEPORT_DISTANCE = 8.0;
    /** Radians each segment of a freshly laid lash turns from the one before: its natural curl. */
    private static final double CURL = 0.03;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private final double length;
    private final double segment;
    private final double[] radii = new double[NODES];
    private final double[] inverseMass = new double[NODES];
    private final double[] stiffness = new double[SEGMENTS];
    private final double retention;

    private Vec3[] points = new Vec3[NODES];
    private Vec3[] previous = new Vec3[NODES];
    private boolean started;
    private double lastTime;
    private long lastStep;
    private Vec3 lastAnchor;
    private Vec3 lastDirection;

    /** The plain lash: 4.6 blocks of braided leather tapering from 0.03 to 0.012. */
    public WhipRope() {
        this(4.6, 0.03, 0.012, 1.9, 1.8, 1.0);
    }

    /**
     * A lash of the given length whose radius tapers from {@code rootRadius} at the socket to
     * {@code tipRadius} at the tip. The mass of each node follows its cross-section, so a thick tip
     * makes a weighted end. {@code rootStiffness} and {@code tipStiffness}, from 0 (slack) to 2
     * (rigid) and blended along the lash, set how much of a segment's length error each solver pass
     * removes (stiffness / 2 of it): lower values let the links give under load. {@code drag} is the
     * air drag per second on every node's velocity.
     */
    public WhipRope(double length, double rootRadius, double tipRadius, double rootStiffness,
            double tipStiffness, double drag) {
        this.length = length;
        this.segment = length / SEGMENTS;
        for (int i = 0; i < NODES; ++i) {
            double along = i / (double) SEGMENTS;
            radii[i] = rootRadius + (tipRadius - rootRadius) * along;
            // Nodes 0 and 1 follow the hand, so they take none of the correction.
            inverseMass[i] = i < 2 ? 0.0 : (rootRadius * rootRadius) / (radii[i] * radii[i]);
        }
        for (int j = 0; j < SEGMENTS; ++j)
            stiffness[j] = rootStiffness + (tipStiffness - rootStiffness) * j / (SEGMENTS - 1.0);
        this.retention = Math.exp(-(drag + INTERNAL_DAMPING) * STEP);
    }

    /**
     * The spirit-silk lash at the given scale: 2.75 blocks of silk tapering from 0.03 to 0.012, all
     * scaled, light and tight, with strong air drag.
     */
    public static WhipRope spiritSilk(double scale) {
        return new WhipRope(2.75 * scale, 0.03 * scale, 0.012 * scale, 1.99, 1.90, 5.0);
    }

    /** The rest length of the whole lash. */
    public double length() {
        return length;
    }

    /** The collision radius of node {@code i}, tapering from the socket to the tip. */
    public double radius(int i) {
        return radii[i];
    }

    /** Where node {@code i} is after the last step (0 is the socket, 32 the tip). */
    public Vec3 point(int i) {
        return points[i];
    }

    /**
     * Where inertia alone would carry node {@code i} over the next step: the node moved again by its
     * last step's motion. A held or freshly laid lash has no motion, so this is {@link #point}.
     */
    public Vec3 predictedPoint(int i) {
        Vec3 motion = points[i].m_82546_(previous[i]);
        return motion.m_82556_() == 0.0 ? points[i] : points[i].m_82549_(motion);
    }

    /**
     * How far the most stretched segment exceeds its rest length, as a fraction of it (0 when no
     * segment is longer than at rest).
     */
    public double maximumStretch() {
        double worst = 0.0;
        for (int j = 0; j < SEGMENTS; ++j)
            worst = Math.max(worst, points[j + 1].m_82554_(points[j]) / segment - 1.0);
        return worst;
    }

    /**
     * Lays the lash out at rest from {@code anchor}: the first link along {@code direction}, the
     * rest curling gently away from it toward the ground (to one side when the handle points
     * straight up or down), and starts the clock at {@code time}.
     */
    public void reset(double time, Vec3 anchor, Vec3 direction) {
        Vec3 forward = unit(direction);
        Vec3 down = new Vec3(0.0, -1.0, 0.0);
        Vec3 side = down.m_82546_(forward.m_82490_(down.m_82526_(forward)));
        if (side.m_82553_() < 1.0e-6)
            side = new Vec3(1.0, 0.0, 0.0).m_82546_(forward.m_82490_(forward.f_82479_));
        side = side.m_82490_(1.0 / side.m_82553_());
        points[0] = anchor;
        for (int i = 1; i < NODES; ++i) {
            double angle = CURL * (i - 1);
            Vec3 heading = forward.m_82490_(Math.cos(angle)).m_82549_(side.m_82490_(Math.sin(angle)));
            points[i] = points[i - 1].m_82549_(heading.m_82490_(segment));
        }
        previous = points.clone();
        start(time, anchor, forward);
    }

    /**
     * Holds every node kinematically in {@code pose} (33 points, socket first), as the stored coil
     * in the hand: the nodes are copied exactly and keep no velocity, and the clock moves to
     * {@code time} so a later {@link #advance} releases the lash from this pose.
     */
    public void hold(double time, Vec3[] pose) {
        if (pose.length != NODES)
            throw new IllegalArgumentException("A whip pose has " + NODES + " points: " + pose.length);
        points = pose.clone();
        previous = pose.clone();
        start(time, pose[0], pose[1].m_82546_(pose[0]));
    }

    /**
     * Runs the lash to {@code time} (seconds) with the hand at {@code anchor} and the handle along
     * {@code direction}, colliding with {@code contacts}. Every fixed step due since the last call
     * is taken with the hand moved in a straight line from its last position; a call at the same
     * time takes no step. The first call, a time running backwards, a gap over 0.25 s or a hand jump
     * over 8 blocks lays the lash out afresh at the hand instead.
     */
    public void advance(double time, Vec3 anchor, Vec3 direction, WhipContacts contacts) {
        if (!finite(anchor) || Double.isNaN(time)) return;
        if (!started || time < lastTime || time - lastTime > MAX_GAP
                || anchor.m_82554_(lastAnchor) > TELEPORT_DISTANCE) {
            reset(time, anchor, direction);
            return;
        }
        if (time == lastTime) return;
        Vec3 forward = unit(direction);
        long due = stepIndex(time);
        for (long step = lastStep + 1; step <= due; ++step) {
            double along = (step / STEPS_PER_SECOND - lastTime) / (time - lastTime);
            along = Math.min(1.0, Math.max(0.0, along));
            Vec3 hand = along >= 1.0 ? anchor : lastAnchor.m_165921_(anchor, along);
            Vec3 handle = along >= 1.0 ? forward : unit(lastDirection.m_165921_(forward, along));
            step(hand, handle, contacts);
        }
        lastStep = Math.max(lastStep, due);
        lastTime = time;
        lastAnchor = anchor;
        lastDirection = forward;
    }

    /** One fixed step: inertia and gravity, the hand's links, segment lengths, then contacts. */
    private void step(Vec3 hand, Vec3 handle, WhipContacts contacts) {
        // The solver works on plain coordinates: x, y, z of node i at 3i, 3i+1, 3i+2.
        double[] next = new double[NODES * 3];
        Vec3 link = hand.m_82549_(handle.m_82490_(segment));
        put(next, 0, hand);
        put(next, 1, link);
        double fall = GRAVITY * STEP * STEP;
        for (int i = 2; i < NODES; ++i) {
            Vec3 at = points[i];
            Vec3 before = previous[i];
            next[3 * i] = at.f_82479_ + (at.f_82479_ - before.f_82479_) * retention;
            next[3 * i + 1] = at.f_82480_ + (at.f_82480_ - before.f_82480_) * retention - fall;
            next[3 * i + 2] = at.f_82481_ + (at.f_82481_ - before.f_82481_) * retention;
        }
        for (int pass = 0; pass < ITERATIONS; ++pass) {
            for (int j = 1; j < SEGMENTS; ++j) {
                int a = 3 * j;
                int b = a + 3;
                double dx = next[b] - next[a];
                double dy = next[b + 1] - next[a + 1];
                double dz = next[b + 2] - next[a + 2];
                double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                double weight = inverseMass[j] + inverseMass[j + 1];
                if (distance < 1.0e-9 || weight == 0.0) continue;
                // Each pass removes stiffness / 2 of the length error, shared by inverse mass.
                double correction = 0.5 * stiffness[j] * (distance - segment) / (distance * weight);
                double toA = correction * inverseMass[j];
                double toB = correction * inverseMass[j + 1];
                next[a] += dx * toA;
                next[a + 1] += dy * toA;
                next[a + 2] += dz * toA;
                next[b] -= dx * toB;
                next[b + 1] -= dy * toB;
                next[b + 2] -= dz * toB;
            }
        }
        Vec3[] moved = new Vec3[NODES];
        moved[0] = hand;
        moved[1] = link;
        // Contacts come last, swept from where each node was, so nothing ends inside a block.
        for (int i = 2; i < NODES; ++i) {
            Vec3 target = new Vec3(next[3 * i], next[3 * i + 1], next[3 * i + 2]);
            moved[i] = contacts.project(points[i], target, radii[i]);
        }
        previous = points;
        points = moved;
    }

    private static void put(double[] coordinates, int node, Vec3 value) {
        coordinates[3 * node] = value.f_82479_;
        coordinates[3 * node + 1] = value.f_82480_;
        coordinates[3 * node + 2] = value.f_82481_;
    }

    private void start(double time, Vec3 anchor, Vec3 direction) {
        started = true;
        lastTime = time;
        lastStep = stepIndex(time);
        lastAnchor = anchor;
        lastDirection = unit(direction);
    }

    /** The number of whole fixed steps up to {@code time}, tolerant of rounding in tick/120. */
    private static long stepIndex(double time) {
        return (long) Math.floor(time * STEPS_PER_SECOND + 1.0e-6);
    }

    /** The direction as a unit vector, or straight up when it has no length. */
    private static Vec3 unit(Vec3 direction) {
        double size = direction.m_82553_();
        return size > 1.0e-9 && Double.isFinite(size) ? direction.m_82490_(1.0 / size) : UP;
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
    }
}
