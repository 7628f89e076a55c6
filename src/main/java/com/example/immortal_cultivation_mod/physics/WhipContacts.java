package com.example.immortal_cultivation_mod.physics;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The solid boxes a whip's nodes collide with, usually the collision shapes of the blocks around the
 * lash. A node is a sphere; its moves are swept against the boxes, so a fast node cannot pass through
 * a thin wall between two steps, and it slides along the faces it meets.
 */
public final class WhipContacts {
    /** A node stops this far outside a face, so the next sweep starts clear of the box. */
    private static final double SKIN = 1.0e-4;
    /** A move meets at most this many faces: after each, the rest of the move slides along it. */
    private static final int MAX_SLIDES = 3;

    private final List<AABB> boxes;

    /** Contacts against the given boxes, in world coordinates. */
    public WhipContacts(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /**
     * Moves a sphere of the given radius from {@code from} toward {@code to} and returns where it
     * ends. The sweep stops the sphere at the first face it touches, then lets the rest of the move
     * slide along that face; a sphere that starts inside a box is first pushed out through the
     * nearest face. With no box in the way the result is {@code to}.
     */
    public Vec3 project(Vec3 from, Vec3 to, double radius) {
        if (boxes.isEmpty()) return to;
        double[] position = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] move = {to.f_82479_ - from.f_82479_, to.f_82480_ - from.f_82480_,
            to.f_82481_ - from.f_82481_};
        boolean touched = pushOut(position, radius);
        for (int slide = 0; slide < MAX_SLIDES; ++slide) {
            Hit hit = firstHit(position, move, radius);
            if (hit == null) {
                if (!touched) return to;
                for (int axis = 0; axis < 3; ++axis) position[axis] += move[axis];
                return new Vec3(position[0], position[1], position[2]);
            }
            touched = true;
            // Advance to the touching point, rest just outside the face, and keep only the part of
            // the remaining move that runs along the face.
            for (int axis = 0; axis < 3; ++axis) {
                position[axis] += move[axis] * hit.time;
                move[axis] *= 1.0 - hit.time;
            }
            position[hit.axis] = hit.face - hit.sign * SKIN;
            move[hit.axis] = 0.0;
        }
        return new Vec3(position[0], position[1], position[2]);
    }

    /** Where a sweep meets a box: the fraction of the move, the axis and face coordinate met. */
    private record Hit(double time, int axis, double face, double sign) {
    }

    /**
     * The earliest face met by a point moving by {@code move} against the boxes grown by
     * {@code radius}, or null when the move is clear.
     */
    private Hit firstHit(double[] position, double[] move, double radius) {
        Hit best = null;
        for (AABB box : boxes) {
            double[] min = {box.f_82288_ - radius, box.f_82289_ - radius, box.f_82290_ - radius};
            double[] max = {box.f_82291_ + radius, box.f_82292_ + radius, box.f_82293_ + radius};
            double enter = Double.NEGATIVE_INFINITY;
            double exit = Double.POSITIVE_INFINITY;
            int enterAxis = -1;
            boolean missed = false;
            for (int axis = 0; axis < 3 && !missed; ++axis) {
                if (Math.abs(move[axis]) < 1.0e-12) {
                    // Moving parallel to this slab: only a start strictly inside it can meet the box.
                    missed = position[axis] <= min[axis] || position[axis] >= max[axis];
                    continue;
                }
                double a = (min[axis] - position[axis]) / move[axis];
                double b = (max[axis] - position[axis]) / move[axis];
                double near = Math.min(a, b);
                double far = Math.max(a, b);
                if (near > enter) {
                    enter = near;
                    enterAxis = axis;
                }
                exit = Math.min(exit, far);
            }
            if (missed || enterAxis < 0 || enter >= exit || enter < 0.0 || enter > 1.0) continue;
            if (best == null || enter < best.time) {
                double sign = Math.signum(move[enterAxis]);
                best = new Hit(enter, enterAxis, sign > 0 ? min[enterAxis] : max[enterAxis], sign);
            }
        }
        return best;
    }

    /**
     * Pushes a point that lies inside a grown box out through that box's nearest face; true when
     * it moved.
     */
    private boolean pushOut(double[] position, double radius) {
        boolean moved = false;
        for (AABB box : boxes) {
            double[] min = {box.f_82288_ - radius, box.f_82289_ - radius, box.f_82290_ - radius};
            double[] max = {box.f_82291_ + radius, box.f_82292_ + radius, box.f_82293_ + radius};
            boolean inside = true;
            for (int axis = 0; axis < 3; ++axis)
                inside &= position[axis] > min[axis] && position[axis] < max[axis];
            if (!inside) continue;
            int bestAxis = 0;
            double bestDepth = Double.POSITIVE_INFINITY;
            double bestTarget = 0.0;
            for (int axis = 0; axis < 3; ++axis) {
                double down = position[axis] - min[axis];
                double up = max[axis] - position[axis];
                if (down < bestDepth) {
                    bestDepth = down;
                    bestAxis = axis;
                    bestTarget = min[axis] - SKIN;
                }
                if (up < bestDepth) {
                    bestDepth = up;
                    bestAxis = axis;
                    bestTarget = max[axis] + SKIN;
                }
            }
            position[bestAxis] = bestTarget;
            moved = true;
        }
        return moved;
    }
}
