// Stand-in for GeckoLib 4, part of the host: does only what lets this project's code run.
package software.bernie.geckolib.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.InstancedAnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache;

public final class GeckoLibUtil {
    private GeckoLibUtil() {
    }

    /**
     * The cache an animatable keeps its managers in: entities and block entities are their own
     * instance, anything else is a singleton object with a manager per instance id.
     */
    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        return createInstanceCache(animatable, !(animatable instanceof Entity) && !(animatable instanceof BlockEntity));
    }

    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable, boolean singletonObject) {
        return singletonObject ? new SingletonAnimatableInstanceCache(animatable)
                : new InstancedAnimatableInstanceCache(animatable);
    }
}
