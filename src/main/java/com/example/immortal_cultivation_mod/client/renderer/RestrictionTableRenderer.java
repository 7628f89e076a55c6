/*
 * Renders the restriction table's animated model through GeoBlockAdapter, offset by half a block,
 * with a render box slightly larger than its cell.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.block.RestrictionTableBlockEntity;
import com.example.immortal_cultivation_mod.client.model.RestrictionTableModel;
import com.example.immortal_cultivation_mod.forgecompat.GeoBlockAdapter;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;

public final class RestrictionTableRenderer extends GeoBlockAdapter<RestrictionTableBlockEntity> {
    public RestrictionTableRenderer(BlockEntityRendererProvider.Context context) {
        super(new RestrictionTableModel());
    }

    @Override
    public void m_6922_(
            RestrictionTableBlockEntity animatable,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay
    ) {
        // Shifts +0.5 on x and -0.5 on z before the adapter draws. The shift sits between m_85836_
        // and m_85849_ so it does not carry over to later renders.
        poseStack.m_85836_();
        poseStack.m_85837_(0.5D, 0.0D, -0.5D);
        super.m_6922_(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.m_85849_();
    }

    public AABB getRenderBoundingBox(RestrictionTableBlockEntity blockEntity) {
        // The box is the block's own cell widened by 0.15 on every side, making it 1.3 blocks
        // across.
        return new AABB(blockEntity.m_58899_()).m_82400_(0.15D);
    }
}
