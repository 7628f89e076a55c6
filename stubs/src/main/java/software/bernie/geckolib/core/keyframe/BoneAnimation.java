// Stand-in for GeckoLib 4, part of the host: does only what lets this project's code run.
package software.bernie.geckolib.core.keyframe;

/** One bone's keyframes in an animation; the stand-in keeps only the bone's name. */
public record BoneAnimation(String boneName) {
}
