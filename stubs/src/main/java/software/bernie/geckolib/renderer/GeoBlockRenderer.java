// Stand-in for GeckoLib 4, part of the host: does only what lets this project's code run.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

/**
 * Draws a GeckoLib block entity: its model is placed on the block's centre, turned to
 * getFacing, and drawn bone by bone through renderRecursively. The stand-in bakes no geometry, so
 * there are no bones, and a draw call does nothing.
 */
public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable> implements BlockEntityRenderer<T> {
    protected final GeoModel<T> model;
    protected T animatable;

    public GeoBlockRenderer(GeoModel<T> model) {
        this.model = model;
    }


    /** The block entity being drawn, or last drawn. */
    public T getAnimatable() {
        return this.animatable;
    }

    public ResourceLocation getTextureLocation(T animatable) {
        return this.model.getTextureResource(animatable);
    }

    /** render */
    @Override
    public void m_6922_(T animatable, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, int packedOverlay) {
        this.animatable = animatable;
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.01F, 0.0);
        poseStack.m_85837_(0.5, 0.0, 0.5);
        rotateBlock(getFacing(animatable), poseStack);
        // Each top-level bone of the baked model would go through renderRecursively here, in white
        // (1, 1, 1, 1); the stand-in has none.
        poseStack.m_85849_();
    }

    /** Draws one bone (a draw call does nothing), then its children the same way. */
    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        poseStack.m_85836_();
        for (GeoBone child : bone.getChildBones()) {
            renderRecursively(poseStack, animatable, child, renderType, bufferSource, buffer, isReRender, partialTick,
                    packedLight, packedOverlay, red, green, blue, alpha);
        }
        poseStack.m_85849_();
    }

    /** Turns the model, drawn facing north, to the given facing. */
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        switch (facing) {
            case SOUTH -> poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            case WEST -> poseStack.m_252781_(Axis.f_252436_.m_252977_(90.0F));
            case NORTH -> poseStack.m_252781_(Axis.f_252436_.m_252977_(0.0F));
            case EAST -> poseStack.m_252781_(Axis.f_252436_.m_252977_(270.0F));
            case UP -> poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            case DOWN -> poseStack.m_252781_(Axis.f_252495_.m_252977_(90.0F));
        }
    }

    /** The block's horizontal FACING, else its FACING, else north. */
    protected Direction getFacing(T block) {
        BlockState blockState = block.m_58900_();
        if (blockState.m_61138_(HorizontalDirectionalBlock.f_54117_)) {
            return blockState.m_61143_(HorizontalDirectionalBlock.f_54117_);
        }
        if (blockState.m_61138_(BlockStateProperties.f_61372_)) {
            return blockState.m_61143_(BlockStateProperties.f_61372_);
        }
        return Direction.NORTH;
    }
}
