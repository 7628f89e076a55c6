// Stand-in for GeckoLib 4, part of the host: does only what lets this project's code run.
package software.bernie.geckolib.core.animation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.keyframe.BoneAnimation;

/**
 * One animation clip as loaded from an animation JSON. The length is in ticks.
 */
public record Animation(String name, double length, LoopType loopType, BoneAnimation[] boneAnimations,
        Keyframes keyFrames) {

    /** The clip's sound, particle and instruction keyframes; the stand-in keeps none. */
    public record Keyframes() {
    }

    /** What happens when a clip reaches its end. */
    @FunctionalInterface
    public interface LoopType {
        Map<String, LoopType> LOOP_TYPES = new ConcurrentHashMap<>(4);

        /** Whatever the clip itself says (its JSON "loop"). */
        LoopType DEFAULT = (animatable, controller, currentAnimation) ->
                currentAnimation.loopType().shouldPlayAgain(animatable, controller, currentAnimation);
        /** Plays once and moves on to the next stage. */
        LoopType PLAY_ONCE = register("play_once", register("false", (animatable, controller, currentAnimation) -> false));
        /** Stays on the last frame: the controller pauses there. */
        LoopType HOLD_ON_LAST_FRAME = register("hold_on_last_frame", (animatable, controller, currentAnimation) -> {
            controller.animationState = AnimationController.State.PAUSED;
            return true;
        });
        /** Starts again from the beginning. */
        LoopType LOOP = register("loop", register("true", (animatable, controller, currentAnimation) -> true));

        /** Whether the clip plays again when it has ended. */
        boolean shouldPlayAgain(GeoAnimatable animatable, AnimationController<? extends GeoAnimatable> controller,
                Animation currentAnimation);

        /** A JSON "loop": true loops, false or a missing value plays once, a string names the type. */
        static LoopType fromJson(JsonElement json) {
            if (json == null || !json.isJsonPrimitive()) {
                return PLAY_ONCE;
            }
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean() ? LOOP : PLAY_ONCE;
            }
            if (primitive.isString()) {
                return fromString(primitive.getAsString());
            }
            return PLAY_ONCE;
        }

        /** The type registered under the name; an unknown name plays once. */
        static LoopType fromString(String name) {
            return LOOP_TYPES.getOrDefault(name, PLAY_ONCE);
        }

        static LoopType register(String name, LoopType loopType) {
            LOOP_TYPES.put(name, loopType);
            return loopType;
        }
    }
}
