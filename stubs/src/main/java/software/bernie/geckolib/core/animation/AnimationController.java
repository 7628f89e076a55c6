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
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final double transitionLength;
    protected final Map<String, RawAnimation> triggerableAnimations = new HashMap<>(0);
    protected RawAnimation triggeredAnimation;
    protected RawAnimation currentRawAnimation;
    protected boolean needsAnimationReload = false;
    protected State animationState = State.STOPPED;

    /**
     * @param transitionTickTime ticks taken to blend into a new animation
     * @param animationHandler picks the animation each time the controller runs
     */
    public AnimationController(T animatable, String name, int transitionTickTime,
            AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    /** Registers a raw animation that tryTriggerAnimation can start by name. */
    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        this.triggerableAnimations.put(name, animation);
        return this;
    }

    /** Starts the named triggerable animation; false if this controller has none by that name. */
    public boolean tryTriggerAnimation(String animName) {
        RawAnimation anim = this.triggerableAnimations.get(animName);
        if (anim == null) {
            return false;
        }
        this.triggeredAnimation = anim;
        if (this.animationState == State.STOPPED) {
            this.animationState = State.TRANSITIONING;
        }
        return true;
    }


    public String getName() {
        return this.name;
    }

    public T getAnimatable() {
        return this.animatable;
    }



    /**
     * Sets the animation to play. An equal raw animation already set changes nothing (the clip is
     * not restarted); null or an empty one stops the controller.
     */
    public void setAnimation(RawAnimation rawAnimation) {
        if (rawAnimation == null || rawAnimation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (this.needsAnimationReload || !rawAnimation.equals(this.currentRawAnimation)) {
            this.currentRawAnimation = rawAnimation;
            this.animationState = State.TRANSITIONING;
            this.needsAnimationReload = false;
        }
    }


    public void stop() {
        this.animationState = State.STOPPED;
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
