// Stand-in for GeckoLib 4, part of the host: does only what lets this project's code run.
package software.bernie.geckolib.core.animation;

import java.util.Arrays;
import java.util.List;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** The controllers of one animatable instance. */
public final class AnimatableManager {
    private AnimatableManager() {
    }

    /** What registerControllers adds controllers to. */
    public record ControllerRegistrar(List<AnimationController<? extends GeoAnimatable>> controllers) {
        public ControllerRegistrar add(AnimationController<?>... added) {
            this.controllers.addAll(Arrays.asList(added));
            return this;
        }
    }
}
