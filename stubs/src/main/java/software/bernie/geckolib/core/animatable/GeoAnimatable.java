// Stand-in for GeckoLib 4, part of the host: does only what lets this project's code run.
package software.bernie.geckolib.core.animatable;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

/** Anything GeckoLib animates. */
public interface GeoAnimatable {
    /** Registers this animatable's controllers. */
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();
}
