/*
 * Keeps a flyer's recent positions as a world-space polyline for a ribbon wake, and provides the
 * wake's geometry, fade and colour. sample pushes each new position to the front of a deque and
 * trims it. It restarts the trail on teleports, backwards ticks and non-finite input. prune cuts
 * the oldest end by count, age and total length. points and hasVisibleSegment read the polyline
 * with an optional interpolated head, while the static side and color helpers give the ribbon's
 * width direction and tint.
 */
package com.example.immortal_cultivation_mod.physics;

import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class CultivationFlightTrail
{
    /**
     * Limits in ticks and blocks. prune enforces the first three, and sample restarts the trail
     * when one step is longer than MAX_STEP.
     */
    public static final int MAX_POINTS = 42;
    public static final int LIFETIME = 40;
    public static final double MAX_LENGTH = 42;
    public static final double MAX_STEP = 10;

    private record Sample(Vec3 position, long tick)
    {
    }

    /**
     * The newest sample is at the front and the oldest at the back.
     */
    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    /**
     * Tick of the last stored sample. Long.MIN_VALUE means none since the last clear, which forces
     * opacity to 0.
     */
    private long lastMovement = Long.MIN_VALUE;

    public void sample(Vec3 position, long tick)
    {
        if (!finite(position))
        {
            clear();
            return;
        }
        var previous = samples.peekFirst();
        if (previous != null)
        {
            // A backward tick or a jump longer than MAX_STEP (compared squared, against 100) drops
            // the old wake and starts a fresh one at this position.
            if (tick < previous.tick || position.m_82557_(previous.position) > MAX_STEP * MAX_STEP)
            {
                clear();
            }
            else if (tick == previous.tick || position.m_82557_(previous.position) < 0.0025)
            {
                // On the same tick, or after a move under 0.05 blocks, nothing is stored and
                // lastMovement is kept, so a hovering flyer lets the wake age and fade.
                prune(tick);
                return;
            }
        }
        GameApi.addFirst(samples, new Sample(position, tick));
        lastMovement = tick;
        prune(tick);
    }

    public void prune(long tick)
    {
        // Age is measured from the oldest sample: at tick 100, a sample from tick 59 is 41 ticks
        // old and is removed. The length trim after this loop never goes below two samples.
        while (!samples.isEmpty() && (samples.size() > MAX_POINTS || tick - samples.peekLast().tick > LIFETIME))
        {
            GameApi.removeLast(samples);
        }
        while (samples.size() > 2 && length() > MAX_LENGTH) GameApi.removeLast(samples);
    }

    public List<Vec3> points(Vec3 interpolatedHead)
    {
        var result = new ArrayList<Vec3>(samples.size() + 1);
        if (samples.isEmpty()) return result;
        // A null, non-finite or distant head leaves the stored newest point in place.
        boolean replaceHead = connectedTo(interpolatedHead);
        boolean first = true;
        for (var sample : samples)
        {
            Vec3 point = first && replaceHead ? interpolatedHead : sample.position;
            // A point within 0.01 blocks (1e-4 squared) of the last kept point is dropped, so a
            // head that lands on the next sample collapses that segment.
            if (result.isEmpty() || GameApi.getLast(result).m_82557_(point) > 1.0E-4) result.add(point);
            first = false;
        }
        return result;
    }

    public boolean connectedTo(Vec3 position)
    {
        var newest = samples.peekFirst();
        return newest != null && finite(position)
                && position.m_82557_(newest.position) <= MAX_STEP * MAX_STEP;
    }

    public boolean hasVisibleSegment(Vec3 interpolatedHead)
    {
        var iterator = samples.iterator();
        if (!iterator.hasNext()) return false;
        var head = iterator.next().position;
        if (connectedTo(interpolatedHead)) head = interpolatedHead;
        while (iterator.hasNext())
        {
            // Only the head is compared with the later samples. With one sample, or with all of
            // them within 0.01 blocks, there is nothing to draw.
            if (head.m_82557_(iterator.next().position) > 1.0E-4) return true;
        }
        return false;
    }

    public double length()
    {
        double length = 0;
        Sample previous = null;
        for (var sample : samples)
        {
            if (previous != null) length += previous.position.m_82554_(sample.position);
            previous = sample;
        }
        return length;
    }

    public float opacity(double tick)
    {
        // The wake fades linearly over 16 ticks from the last stored sample: 4 ticks later gives
        // 0.75, and 16 or more gives 0.
        return samples.size() >= 2 && lastMovement != Long.MIN_VALUE
                ? (float) Mth.m_14008_(1.0 - (tick - lastMovement) / 16.0, 0.0, 1.0) : 0.0F;
    }

    public int size()
    {
        return samples.size();
    }

    public void clear()
    {
        samples.clear();
        lastMovement = Long.MIN_VALUE;
    }

    public static boolean finite(Vec3 value)
    {
        return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    public static Vec3 side(Vec3 tangent, Vec3 previous)
    {
        Vec3 forward = finite(tangent) && tangent.m_82556_() > 1.0E-5 ? tangent.m_82541_()
                : new Vec3(0, 0, 1);
        // Keep the previous side vector, projected perpendicular to the tangent, so the ribbon does not flip
        Vec3 side = previous == null ? Vec3.f_82478_
                : previous.m_82546_(forward.m_82490_(previous.m_82526_(forward)));
        // A missing or near-parallel previous side is rebuilt by a cross product with X for
        // near-vertical tangents and with Y otherwise. For example, tangent (0,1,0) gives
        // (0,0,-1).
        if (side.m_82556_() < 1.0E-4)
        {
            side = forward.m_82537_(Math.abs(forward.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0));
        }
        return side.m_82541_();
    }

    public static int color(String element)
    {
        // The first match in this order decides the colour; anything that matches nothing gets
        // green 0x8AFF77.
        if (SpiritRoots.elementMatches(element, "冰")
                || SpiritRoots.elementMatches(element, "水")) return 0x91E9FF;
        if (SpiritRoots.elementMatches(element, "雷")
                || SpiritRoots.elementMatches(element, "暗")) return 0xD898FF;
        if (SpiritRoots.elementMatches(element, "火")) return 0xFFAD70;
        if (SpiritRoots.elementMatches(element, "土")) return 0xFFE19A;
        if (SpiritRoots.elementMatches(element, "金")
                || SpiritRoots.elementMatches(element, "光")) return 0xEFFFF0;
        return 0x8AFF77;
    }
}
