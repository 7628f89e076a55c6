// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Draws block models; in the stand-in, nothing. */
public class BlockRenderDispatcher {
    /**
     * renderBreakingTexture (the host takes a BlockAndTintGetter, which the stand-in does not have;
     * BlockGetter is its supertype)
     */
    public void m_110918_(BlockState state, BlockPos pos, BlockGetter level, PoseStack poseStack,
            VertexConsumer consumer) {
    }

    /** renderSingleBlock */
    public void m_110912_(BlockState state, PoseStack poseStack, MultiBufferSource buffer, int packedLight,
            int packedOverlay) {
    }
}
