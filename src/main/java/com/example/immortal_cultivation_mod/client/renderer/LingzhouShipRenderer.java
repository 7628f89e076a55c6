/*
 * Draws a lingzhou ship entity by rendering each stored block as a block model, turned by the
 * entity's yaw and roll, and skips blocks too far from the camera. Each block is lit from its
 * world position. A breaking overlay is added when LingzhouClientEvents reports a stage for it.
 * When the saved tag holds an id, a block entity is rebuilt from that tag and rendered.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.LingzhouClientEvents;
import com.example.immortal_cultivation_mod.forgecompat.RenderBuffers;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipData;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class LingzhouShipRenderer extends EntityRenderer<LingzhouShipEntity> {
    private static final ResourceLocation ATLAS = TextureAtlas.f_118259_;

    public LingzhouShipRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(LingzhouShipEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight) {
        Minecraft minecraft = Minecraft.m_91087_();
        // This outer m_85836_ covers the yaw and roll turns for all blocks, and its m_85849_ comes
        // before super, so super sees the unturned stack.
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-entityYaw));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(entity.roll(partialTick)));
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // The range is the option value times 16 plus 32, but at least 64; a value of 12 gives
        // 224. It is squared once so the loop can compare squared distances.
        double renderRange = Math.max(64.0D, minecraft.f_91066_.m_231984_().m_231551_() * 16.0D + 32.0D);
        double renderRangeSquared = renderRange * renderRange;
        for (LingzhouShipData.ShipBlock block : entity.blocks()) {
            // The distance test needs the block's world centre: its local position rotated by yaw,
            // shifted 0.5 up and offset by the entity position. The pose is already turned, so the
            // block itself is placed below by its unrotated local position.
            Vec3 center = LingzhouShipData.rotateYaw(new Vec3(block.localPos().m_123341_(), block.localPos().m_123342_() + 0.5D,
                    block.localPos().m_123343_()), entityYaw).m_82549_(entity.m_20182_());
            if (center.m_82557_(camera) > renderRangeSquared) {
                continue;
            }
            poseStack.m_85836_();
            // Subtracting 0.5 on x and z but not y centres the block's cell on its local x and z.
            poseStack.m_85837_(block.localPos().m_123341_() - 0.5D, block.localPos().m_123342_(),
                    block.localPos().m_123343_() - 0.5D);
            int light = LevelRenderer.m_109541_(entity.m_9236_(), BlockPos.m_274446_(center));
            minecraft.m_91289_().m_110912_(block.state(), poseStack, buffer, light, OverlayTexture.f_118083_);
            // A negative stage means no overlay; otherwise the stage indexes
            // ModelBakery.f_119229_.
            int breakingStage = LingzhouClientEvents.breakingStage(entity.m_19879_(), block.localPos());
            if (breakingStage >= 0) {
                VertexConsumer breaking = RenderBuffers.decal(
                        buffer.m_6299_((RenderType) ModelBakery.f_119229_.get(breakingStage)),
                        poseStack.m_85850_(),
                        1.0F
                );
                minecraft.m_91289_().m_110918_(block.state(), block.localPos(), entity.m_9236_(), poseStack, breaking);
            }
            // A block entity is built only when the tag has a non-blank string id. It is made
            // fresh each frame and given the entity's level before rendering; a null result is
            // skipped.
            if (block.blockEntityTag() != null && block.blockEntityTag().m_128425_("id", Tag.TAG_STRING)
                    && !block.blockEntityTag().m_128461_("id").isBlank()) {
                BlockEntity blockEntity = BlockEntity.m_155241_(block.localPos(), block.state(), block.blockEntityTag());
                if (blockEntity != null) {
                    blockEntity.m_142339_(entity.m_9236_());
                    minecraft.m_167982_().m_112272_(blockEntity, poseStack, buffer, light, OverlayTexture.f_118083_);
                }
            }
            poseStack.m_85849_();
        }
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public boolean m_5523_(LingzhouShipEntity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        // Drawn only within 1024 blocks of the camera (1_048_576 is 1024 squared) and when the
        // entity's m_6921_ box is inside the frustum.
        return entity.m_20275_(cameraX, cameraY, cameraZ) < 1_048_576.0D && frustum.m_113029_(entity.m_6921_());
    }

    @Override
    public ResourceLocation m_5478_(LingzhouShipEntity entity) {
        return ATLAS;
    }
}
