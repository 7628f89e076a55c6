// Stand-in for playerAnimator, a library of the host: does only what lets this project's code run.
package dev.kosmx.playerAnim.core.data;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A player animation clip: keyframes per part and transform, in ticks. It ends after {@code endTick}
 * unless it is infinite, when playback goes back to {@code returnToTick} (the start for a loop, the
 * end itself for a clip that holds its last frame).
 */
public final class KeyframeAnimation {
    public final int endTick;
    public final boolean isInfinite;
    public final int returnToTick;
    public final Map<String, Object> extraData = new HashMap<>();
    private final Map<String, TreeMap<Float, Vec3f>> channels = new HashMap<>();

    public KeyframeAnimation(int endTick, boolean isInfinite, int returnToTick) {
        this.endTick = endTick;
        this.isInfinite = isInfinite;
        this.returnToTick = returnToTick;
    }

    public void addKeyframe(String part, TransformType type, float tick, Vec3f value) {
        channels.computeIfAbsent(part + "/" + type, key -> new TreeMap<>()).put(tick, value);
    }

    /** The part's value at the tick, linear between keyframes; {@code value0} if it has none. */
    public Vec3f sample(String part, TransformType type, float tick, Vec3f value0) {
        TreeMap<Float, Vec3f> keys = channels.get(part + "/" + type);
        if (keys == null) {
            return value0;
        }
        Map.Entry<Float, Vec3f> before = keys.floorEntry(tick);
        Map.Entry<Float, Vec3f> after = keys.ceilingEntry(tick);
        if (before == null || after == null || before.getKey().equals(after.getKey())) {
            return (before == null ? after : before).getValue();
        }
        float t = (tick - before.getKey()) / (after.getKey() - before.getKey());
        Vec3f a = before.getValue();
        Vec3f b = after.getValue();
        return new Vec3f(a.getX() + (b.getX() - a.getX()) * t, a.getY() + (b.getY() - a.getY()) * t,
                a.getZ() + (b.getZ() - a.getZ()) * t);
    }
}
