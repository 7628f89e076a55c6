/*
 * Maps each rock block entity to its GeckoLib model, texture and animation files, all sharing one
 * base name.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.ImmortalCultivationMod;
import com.example.immortal_cultivation_mod.block.GeoRockBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * The model of every GeoRockBlockEntity: each file is named after the block entity's modelName(),
 * under geo/block, textures/block and animations/block of the mod.
 */
public class GeoRockModel extends GeoModel<GeoRockBlockEntity> {
    @Override
    public ResourceLocation getModelResource(GeoRockBlockEntity animatable) {
        // If modelName() is "x", this gives geo/block/x.geo.json in the mod's namespace.
        return new ResourceLocation(ImmortalCultivationMod.MODID, "geo/block/" + animatable.modelName() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(GeoRockBlockEntity animatable) {
        return new ResourceLocation(ImmortalCultivationMod.MODID, "textures/block/" + animatable.modelName() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(GeoRockBlockEntity animatable) {
        return new ResourceLocation(ImmortalCultivationMod.MODID,
                "animations/block/" + animatable.modelName() + ".animation.json");
    }
}
