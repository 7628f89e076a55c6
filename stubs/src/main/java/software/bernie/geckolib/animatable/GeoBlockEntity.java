// Stand-in for GeckoLib 4, part of the host: does only what lets this project's code run.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** A block entity GeckoLib animates. */
public interface GeoBlockEntity extends GeoAnimatable {
    /** Plays the controller's triggerable animation on the clients; the stand-in draws nothing, so it does nothing. */
    default void triggerAnim(String controllerName, String animName) {
    }
}
