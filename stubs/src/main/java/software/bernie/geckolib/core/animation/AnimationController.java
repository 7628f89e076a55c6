// Stand-in for GeckoLib 4, part of the host: does only what lets this project's code run.
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

/**
 * Plays one raw animation at a time for an animatable, chosen by its handler. GeckoLib builds the
 * clips against the loaded model; the stand-in loads no model and keeps the raw animation as given.
 */
public class AnimationController<T extends GeoAnimatable> {
    protected RawAnimation currentRawAnimation;
    private final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    protected State animationState = State.STOPPED;

    /**
     * @param transitionTickTime ticks taken to blend into a new animation
     * @param animationHandler picks the animation each time the controller runs
     */
    public AnimationController(T animatable, String name, int transitionTickTime,
            AnimationStateHandler<T> animationHandler) {
    }

    /**
     * Sets the animation to play. An equal raw animation already set changes nothing (the clip is
     * not restarted); null or an empty one stops the controller.
     */
    public void setAnimation(RawAnimation rawAnimation) {
        if (rawAnimation == null || rawAnimation.getAnimationStages().isEmpty()) {
            this.animationState = State.STOPPED;
        } else if (!rawAnimation.equals(this.currentRawAnimation)) {
            this.currentRawAnimation = rawAnimation;
            this.animationState = State.TRANSITIONING;
        }
    }

    /** Registers an animation the animatable may trigger by name; the stand-in keeps it. */
    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    /** Chooses what the controller plays: it sets the animation through the state and says whether to go on. */
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    public enum State {
        RUNNING,
        TRANSITIONING,
        PAUSED,
        STOPPED
    }
}
