// Stand-in for playerAnimator, a library of the host: does only what lets this project's code run.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

/** Plays a clip one tick per game tick; active until it passes the clip's end. */
public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;
    private int currentTick;

    public KeyframeAnimationPlayer(KeyframeAnimation animation) {
        this(animation, 0);
    }

    public KeyframeAnimationPlayer(KeyframeAnimation animation, int startTick) {
        this.data = animation;
        this.currentTick = startTick;
    }

    @Override
    public boolean isActive() {
        return currentTick <= data.endTick;
    }

    @Override
    public void tick() {
        if (isActive() && ++currentTick > data.endTick && data.isInfinite) {
            currentTick = data.returnToTick;
        }
    }

    /** Nothing to prepare: each part's pose is worked out when asked for. */
    @Override
    public void setupAnim(float tickDelta) {
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        return isActive() ? data.sample(modelName, type, currentTick + tickDelta, value0) : value0;
    }
}
