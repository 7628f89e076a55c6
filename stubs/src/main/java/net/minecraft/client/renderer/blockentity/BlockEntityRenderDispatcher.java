// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Finds the renderer for a block entity. The stand-in registers none. */
public class BlockEntityRenderDispatcher {
    /** renderItem: false, there being no renderer for the block entity */
    public <E extends BlockEntity> boolean m_112272_(E blockEntity, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight, int packedOverlay) {
        return false;
    }
}
