// Stand-in for GeckoLib 4, part of the host: does only what lets this project's code run.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** The controllers of one animatable instance, registered when the manager is made. */
public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> animationControllers;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar(new ArrayList<>(2));
        animatable.registerControllers(registrar);
        this.animationControllers = (Map) registrar.build();
    }


    /** Triggers the named triggerable animation on the named controller, or the first one that has it. */
    public void tryTriggerAnimation(String controllerName, String animName) {
        for (AnimationController<T> controller : this.animationControllers.values()) {
            if ((controllerName == null || controller.getName().equals(controllerName))
                    && controller.tryTriggerAnimation(animName)) {
                return;
            }
        }
    }

    /** What registerControllers adds controllers to. */
    public record ControllerRegistrar(List<AnimationController<? extends GeoAnimatable>> controllers) {
        public ControllerRegistrar add(AnimationController<?>... controllers) {
            this.controllers.addAll(Arrays.asList(controllers));
            return this;
        }

        Map<String, AnimationController<?>> build() {
            Map<String, AnimationController<?>> map = new LinkedHashMap<>(this.controllers.size());
            for (AnimationController<?> controller : this.controllers) {
                map.put(controller.getName(), controller);
            }
            return map;
        }
    }
}
