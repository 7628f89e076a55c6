package com.example.immortal_cultivation_mod.forgecompat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.entity.BlockEntity;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * The GeckoLib block renderer the mod's block-entity renderers extend. GeckoLib 4 on Forge 1.20.1
 * passes a bone's colour as four floats (red, green, blue, alpha); the 1.21 GeckoLib passes one
 * packed ARGB int. Renderers keep overriding the 1.20.1 form (render is m_6922_, renderRecursively
 * takes the four floats, getFacing is unchanged), and may hand a bone on in the 1.21 form with a
 * colour built by {@link RenderColors#argb}.
 */
public abstract class GeoBlockAdapter<T extends BlockEntity & GeoAnimatable> extends GeoBlockRenderer<T> {
    protected GeoBlockAdapter(GeoModel<T> model) {
        super(model);
    }

    /**
     * The 1.21 form of renderRecursively: the colour is one packed ARGB int. It draws the bone with
     * GeckoLib's own renderRecursively in that colour, so an override of the float form that calls
     * this does not come back to itself for the same bone (its child bones still go through it).
     */
    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, int colour) {
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, RenderColors.red(colour), RenderColors.green(colour),
                RenderColors.blue(colour), RenderColors.alpha(colour));
    }
}
