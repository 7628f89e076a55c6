/*
 * Draws a placed spirit flame block as an upright, endlessly repeating flame shape, recoloured
 * blue when it is Qi fire.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.client.SpellVfxClient;
import com.example.immortal_cultivation_mod.effect.CombatImpactShapes;
import com.example.immortal_cultivation_mod.flame.ChargedFlameShape;
import com.example.immortal_cultivation_mod.flame.SpiritFlameBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a placed flame on its carrier: a special flame as its kind's shape burning upright, Qi
 * fire as the same flame in Qi's blue.
 */
public final class SpiritFlameBlockRenderer implements BlockEntityRenderer<SpiritFlameBlockEntity> {
    private static final int QI_BLUE = 0x5AB4FF;
    /**
     * The flame is rooted at the block's horizontal centre, 0.35 above its floor, in block-local
     * units.
     */
    private static final Vec3 BASE = new Vec3(0.5D, 0.35D, 0.5D);

    public SpiritFlameBlockRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(SpiritFlameBlockEntity flame, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight, int packedOverlay) {
        // Without a level there is no game time to age the flame.
        if (flame.m_58904_() == null) return;
        // Vertices go through the pose stack's current matrix, so BASE is measured from the
        // block's corner.
        SpellVfxClient.Quads quads = new SpellVfxClient.Quads(buffer.m_6299_(RenderType.m_110502_()),
                poseStack.m_85850_().m_252922_());
        ChargedFlameShape.Sink strokes = new ChargedFlameRenderer.Strokes(quads, BASE,
                CombatImpactShapes.basis(new Vec3(0.0D, 1.0D, 0.0D)));
        // The age loops through the steady span: at game time 100 with partial tick 0.5 it is 30 +
        // 100.5 % 56 = 74.5. The flame is drawn at 0.4, smaller than the 0.5 of a free entity
        // flame.
        ChargedFlameShape.emit(flame.kind(), SpiritFlameRenderer.steadyAge(flame.m_58904_().m_46467_() + partialTick),
                0.4F, false, 1, flame.isQiFire() ? new ChargedFlameShape.Sink() {
                    @Override
                    public void line(Vec3 from, Vec3 to, float width, int color, float alpha) {
                        strokes.line(from, to, width, QI_BLUE, alpha);
                    }

                    @Override
                    public void core(Vec3 center, float radius, int color, float alpha) {
                        strokes.core(center, radius, QI_BLUE, alpha);
                    }

                    @Override
                    public void leaf(Vec3 center, Vec3 direction, float size, int color, float alpha) {
                        strokes.leaf(center, direction, size, QI_BLUE, alpha);
                    }
                } : strokes);
    }
}
