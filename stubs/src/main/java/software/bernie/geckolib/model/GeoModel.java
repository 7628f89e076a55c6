// Stand-in for GeckoLib 4, part of the host: does only what lets this project's code run.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** Names the geometry, texture and animation files of an animatable. */
public abstract class GeoModel<T extends GeoAnimatable> {
    /** The geo.json geometry. */
    public abstract ResourceLocation getModelResource(T animatable);

    /** The texture drawn on the geometry. */
    public abstract ResourceLocation getTextureResource(T animatable);

    /** The animation.json clips. */
    public abstract ResourceLocation getAnimationResource(T animatable);
}
