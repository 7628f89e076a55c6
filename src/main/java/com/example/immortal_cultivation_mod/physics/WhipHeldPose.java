package com.example.immortal_cultivation_mod.physics;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * The held whip between its stored coil and the free lash. A strike releases the coil quickly, the
 * lash stays fully physical through the swing, then gathers back into the coil; {@link #coil} turns
 * the coil's path in the hand into the rope's nodes.
 */
public final class WhipHeldPose {
    /** Seconds the release takes from the coil to the free lash. */
    private static final double RELEASE = 0.12;
    /** Seconds after the strike began when the lash starts gathering. */
    private static final double GATHER_START = 0.65;
    /** Seconds after the strike began when the lash is back in the coil. */
    private static final double GATHER_END = 1.05;

    private WhipHeldPose() {
    }

    /**
     * How far the lash is deployed, from 0 (stored coil, following the hand) to 1 (fully physical),
     * {@code time} seconds after a strike began from deployment {@code start}. The release eases out
     * from {@code start} to 1 in 0.12 s, the lash stays at 1 until 0.65 s, then gathers smoothly back
     * to 0 at 1.05 s and stays stored. At time 0 the result is {@code start}, so a strike that
     * restarts mid-swing continues from where it was.
     */
    public static double deployment(double time, double start) {
        if (!(time > 0.0)) return start;
        if (time < RELEASE) {
            // Ease out: quick at first, settling into the fully released lash.
            double u = 1.0 - time / RELEASE;
            return start + (1.0 - start) * (1.0 - u * u);
        }
        if (time <= GATHER_START) return 1.0;
        if (time >= GATHER_END) return 0.0;
        double u = (time - GATHER_START) / (GATHER_END - GATHER_START);
        return 1.0 - u * u * (3.0 - 2.0 * u);
    }

    /**
     * The rope's nodes laid along a path through the hand, first point at the handle: the path is
     * cut into equal lengths, so node {@code i} sits at {@code i / (nodes - 1)} of the path's
     * length. A path of one point, or of no length, puts every node on that point.
     */
    public static Vec3[] coil(List<Vec3> path) {
        if (path.isEmpty()) throw new IllegalArgumentException("A coil needs at least one point");
        int count = path.size();
        double[] along = new double[count];
        for (int i = 1; i < count; ++i)
            along[i] = along[i - 1] + path.get(i).m_82554_(path.get(i - 1));
        double total = along[count - 1];
        Vec3[] nodes = new Vec3[WhipRope.NODES];
        int segment = 1;
        for (int node = 0; node < nodes.length; ++node) {
            if (total <= 0.0 || node == 0) {
                nodes[node] = path.get(0);
                continue;
            }
            if (node == nodes.length - 1) {
                nodes[node] = path.get(count - 1);
                continue;
            }
            double target = total * node / (nodes.length - 1);
            while (segment < count - 1 && along[segment] < target) ++segment;
            double span = along[segment] - along[segment - 1];
            double t = span > 0.0 ? (target - along[segment - 1]) / span : 0.0;
            nodes[node] = path.get(segment - 1).m_165921_(path.get(segment), t);
        }
        return nodes;
    }
}
