// Stand-in for GeckoLib 4, part of the host: does only what lets this project's code run.
package software.bernie.geckolib.animatable;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.util.RenderUtils;

/** A block entity GeckoLib animates. */
public interface GeoBlockEntity extends GeoAnimatable {
    /**
     * Triggers a controller's triggerable animation (any controller's when the name is null). On the
     * client it starts at once; the server sends it to the clients tracking the block, and the
     * stand-in has no client to receive it. Nothing happens before the block entity has a level.
     */
    default void triggerAnim(String controllerName, String animName) {
        Level level = ((BlockEntity) this).m_58904_();
        if (level == null) {
            return;
        }
        if (level.f_46443_) {
            getAnimatableInstanceCache().getManagerForId(0).tryTriggerAnimation(controllerName, animName);
        }
    }

    /** Block entities run on the render clock. */
    @Override
    default double getTick(Object blockEntity) {
        return RenderUtils.getCurrentTick();
    }
}
