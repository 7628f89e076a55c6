/*
 * Renders the animated models of ding cauldrons, the dunwu stele, spell scrolls and a fixed list
 * of named models, choosing per model how the pose is placed, turned and scaled before handing off
 * to GeoBlockAdapter. m_6922_ picks one branch from the block type and modelName(). getFacing
 * keeps the adapter's facing in step with the manual turns made there. renderRecursively adjusts
 * light per bone, and getRenderBoundingBox grows with the SCALE property so large models fit their
 * box.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.block.DingBlock;
import com.example.immortal_cultivation_mod.block.DunwuSteleBlock;
import com.example.immortal_cultivation_mod.block.GeoRockBlock;
import com.example.immortal_cultivation_mod.block.GeoRockBlockEntity;
import com.example.immortal_cultivation_mod.block.RealmSpellScrollBlock;
import com.example.immortal_cultivation_mod.client.model.GeoRockModel;
import com.example.immortal_cultivation_mod.forgecompat.GeoBlockAdapter;
import com.example.immortal_cultivation_mod.forgecompat.RenderColors;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.cache.object.GeoBone;

public class GeoRockBlockRenderer extends GeoBlockAdapter<GeoRockBlockEntity> {
    public GeoRockBlockRenderer(BlockEntityRendererProvider.Context context) {
        super(new GeoRockModel());
    }

    @Override
    public void renderRecursively(
            PoseStack poseStack,
            GeoRockBlockEntity animatable,
            GeoBone bone,
            RenderType renderType,
            MultiBufferSource bufferSource,
            VertexConsumer buffer,
            boolean isReRender,
            float partialTick,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // Folds the four float channels into one ARGB int, the form the adapter's
        // renderRecursively overload takes.
        int colour = RenderColors.argb(red, green, blue, alpha);
        // Sun glow bones are always rendered at full brightness
        if ("chi_jin_sanyang_ding".equals(animatable.modelName()) && bone.getName().startsWith("sun_glow_")) {
            // Only bones of the chi_jin_sanyang_ding model get this override; bones of every other
            // model keep the incoming packedLight.
            packedLight = 15728880;
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    /**
     * Branches are tried in order, so a DingBlock always takes the first path whatever its
     * modelName. Each transforming branch sits between m_85836_ and m_85849_ so its transforms do
     * not carry over to later renders.
     */
    @Override
    public void m_6922_(
            GeoRockBlockEntity animatable,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay
    ) {
        // Offsetting by 0.5 on x and z around the scale makes it pivot on the block's bottom
        // centre: with SCALE 2, a model spanning 0 to 1 ends up spanning -0.5 to 1.5.
        if (animatable.m_58900_().m_60734_() instanceof DingBlock) {
            float scale = animatable.m_58900_().m_61143_(GeoRockBlock.SCALE);
            poseStack.m_85836_();
            poseStack.m_85837_(0.5, 0.0, 0.5);
            poseStack.m_85841_(scale, scale, scale);
            poseStack.m_85837_(-0.5, 0.0, -0.5);
            super.m_6922_(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
            poseStack.m_85849_();
        } else if (usesModelKitCoordinates(animatable.modelName())) {
            poseStack.m_85836_();
            // Spell scrolls are turned by FACING but not scaled; the other listed models are
            // scaled by SCALE but not turned.
            if (animatable.modelName().endsWith("_spell_scroll_block")) {
                poseStack.m_85837_(0.5, 0.0, 0.5);
                poseStack.m_252781_(Axis.f_252436_.m_252977_(modelKitRotationDegrees(animatable.m_58900_().m_61143_(RealmSpellScrollBlock.FACING))));
                poseStack.m_85837_(0.0, 0.0, -1.0);
            } else {
                float scale = animatable.m_58900_().m_61143_(GeoRockBlock.SCALE);
                poseStack.m_85837_(0.5, 0.0, 0.5);
                poseStack.m_85841_(scale, scale, scale);
                poseStack.m_85837_(0.0, 0.0, -1.0);
            }
            super.m_6922_(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
            poseStack.m_85849_();
        } else if (!"dunwu_stele".equals(animatable.modelName()) && animatable.m_58900_().m_61138_(GeoRockBlock.SCALE)) {
            float scale = animatable.m_58900_().m_61143_(GeoRockBlock.SCALE);
            poseStack.m_85836_();
            poseStack.m_85837_(0.5, 0.0, 0.5);
            poseStack.m_85841_(scale, scale, scale);
            poseStack.m_85837_(-0.5, 0.0, -0.5);
            super.m_6922_(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
            poseStack.m_85849_();
        } else if (!"dunwu_stele".equals(animatable.modelName())) {
            super.m_6922_(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        } else {
            poseStack.m_85836_();
            poseStack.m_85837_(0.5, 0.0, 0.5);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(rotationDegrees(animatable.m_58900_().m_61143_(DunwuSteleBlock.FACING))));
            float scale = 1.5F * animatable.m_58900_().m_61143_(GeoRockBlock.SCALE);
            poseStack.m_85841_(scale, scale, scale);
            poseStack.m_85837_(0.0, 0.0, -1.0);
            super.m_6922_(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
            poseStack.m_85849_();
        }
    }

    /**
     * Dings report their own FACING. The stele and spell scrolls report NORTH because m_6922_
     * already turns them by their FACING.
     */
    @Override
    protected Direction getFacing(GeoRockBlockEntity blockEntity) {
        if (blockEntity.m_58900_().m_60734_() instanceof DingBlock) {
            return blockEntity.m_58900_().m_61143_(DingBlock.FACING);
        }
        if ("dunwu_stele".equals(blockEntity.modelName()) || blockEntity.modelName().endsWith("_spell_scroll_block")) {
            return Direction.NORTH;
        }
        return super.getFacing(blockEntity);
    }

    /**
     * Without SCALE the box is the block's own cell. Otherwise it is centred on the block's
     * horizontal middle and rises from its floor. A ding at x 10 with SCALE 2 spans x 7.9 to 13.1
     * and is 5 high; other models reach SCALE sideways and 2 × SCALE up.
     */
    public AABB getRenderBoundingBox(GeoRockBlockEntity blockEntity) {
        if (!blockEntity.m_58900_().m_61138_(GeoRockBlock.SCALE)) {
            return new AABB(blockEntity.m_58899_());
        }
        int scale = blockEntity.m_58900_().m_61143_(GeoRockBlock.SCALE);
        double x = blockEntity.m_58899_().m_123341_() + 0.5;
        double z = blockEntity.m_58899_().m_123343_() + 0.5;
        double y = blockEntity.m_58899_().m_123342_();
        if (blockEntity.m_58900_().m_60734_() instanceof DingBlock) {
            return new AABB(x - 1.3 * scale, y, z - 1.3 * scale, x + 1.3 * scale, y + 2.5 * scale, z + 1.3 * scale);
        }
        return new AABB(x - scale, y, z - scale, x + scale, y + 2.0 * scale, z + scale);
    }

    /**
     * Quarter turns starting at 0 for NORTH; UP and DOWN fall to the default and also give 0.
     */
    private static float rotationDegrees(Direction facing) {
        return switch (facing) {
            case EAST -> 90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 270.0F;
            default -> 0.0F;
        };
    }

    /**
     * Same as rotationDegrees with EAST and WEST swapped, so sideways-facing spell scrolls turn
     * the opposite way to the stele.
     */
    private static float modelKitRotationDegrees(Direction facing) {
        return switch (facing) {
            case EAST -> 270.0F;
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            default -> 0.0F;
        };
    }

    /**
     * True for any name ending in _spell_scroll_block and for exact matches of the eight listed
     * names; every other name, the stele included, is false.
     */
    private static boolean usesModelKitCoordinates(String modelName) {
        if (modelName.endsWith("_spell_scroll_block")) {
            return true;
        }
        return switch (modelName) {
            case "qiannian_lingmu_heart", "yunwen_silver_crystal", "jingtie_motherstone", "chitong_sui",
                 "hanpo_jade", "bisui_stone", "star_dust_stone", "moxuan_iron" -> true;
            default -> false;
        };
    }
}
