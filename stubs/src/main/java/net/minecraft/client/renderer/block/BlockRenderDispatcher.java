// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

/** Draws block models; in the stand-in, nothing. */
public class BlockRenderDispatcher {
    /** renderSingleBlock */
    public void m_110912_(BlockState state, PoseStack poseStack, MultiBufferSource buffer, int packedLight,
            int packedOverlay) {
    }
}
