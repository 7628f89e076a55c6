/*
 * Draws a cube outline around a lingzhou core when its range is marked visible, sized by the
 * core's tier and coloured with the tier's border colour.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.lingzhou.LingzhouCoreBlockEntity;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouTier;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public final class LingzhouCoreBlockRenderer implements BlockEntityRenderer<LingzhouCoreBlockEntity> {
    public LingzhouCoreBlockRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(LingzhouCoreBlockEntity core, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
                        int packedLight, int packedOverlay) {
        // Returns early when the range is hidden, the core has no level, or
        // Minecraft.m_91087_().f_91074_ is null or over 128 blocks from the block centre (16384 is
        // 128 squared).
        if (!core.rangeVisible() || core.m_58904_() == null || Minecraft.m_91087_().f_91074_ == null
                || Minecraft.m_91087_().f_91074_.m_20275_(core.m_58899_().m_123341_() + 0.5D,
                core.m_58899_().m_123342_() + 0.5D, core.m_58899_().m_123343_() + 0.5D) > 16384.0D) {
            return;
        }
        LingzhouTier tier = core.tier();
        // The outline runs from -half to -half + dimension on each axis, relative to the block. A
        // dimension of 5 spans -2 to 3, and a dimension of 4 spans -2 to 2.
        int half = tier.dimension() / 2;
        int color = tier.borderColor();
        // Unpacks RGB from the low 24 bits, so 0x33CCFF gives 0.2, 0.8 and 1.0. The edges use
        // alpha 0.82, and the second colour set is 65% of the first.
        float red = ((color >> 16) & 0xFF) / 255.0F;
        float green = ((color >> 8) & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        VertexConsumer lines = buffer.m_6299_(RenderType.m_110504_());
        LevelRenderer.m_109621_(
                poseStack,
                lines,
                -half,
                -half,
                -half,
                -half + tier.dimension(),
                -half + tier.dimension(),
                -half + tier.dimension(),
                red,
                green,
                blue,
                0.82F,
                red * 0.65F,
                green * 0.65F,
                blue * 0.65F
        );
    }

    @Override
    public boolean m_5932_(LingzhouCoreBlockEntity core) {
        return true;
    }

    public int m_142163_() {
        return 512;
    }
}
