/*
 * Tells GeckoLib which geometry, texture and animation files draw the restriction table block
 * entity. Each getter ignores the entity it is given, so every table uses the same three resources
 * from the mod's namespace.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.ImmortalCultivationMod;
import com.example.immortal_cultivation_mod.block.RestrictionTableBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** The restriction table's model, texture and animations, named restriction_table under block. */
public class RestrictionTableModel extends GeoModel<RestrictionTableBlockEntity> {
    @Override
    public ResourceLocation getModelResource(RestrictionTableBlockEntity animatable) {
        // The path is resolved under the assets folder of MODID, so this file lives at geo/block
        // in the mod's resources.
        return new ResourceLocation(ImmortalCultivationMod.MODID, "geo/block/restriction_table.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(RestrictionTableBlockEntity animatable) {
        return new ResourceLocation(ImmortalCultivationMod.MODID, "textures/block/restriction_table.png");
    }

    @Override
    public ResourceLocation getAnimationResource(RestrictionTableBlockEntity animatable) {
        return new ResourceLocation(ImmortalCultivationMod.MODID, "animations/block/restriction_table.animation.json");
    }
}
