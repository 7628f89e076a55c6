package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.client.SpellVfxClient;
import com.example.immortal_cultivation_mod.effect.CombatImpactShapes;
import com.example.immortal_cultivation_mod.flame.ChargedFlameShape;
import com.example.immortal_cultivation_mod.flame.FlameShotEntity;
import com.example.immortal_cultivation_mod.flame.SpiritFlameEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a spirit flame as its kind's flame shape: a free flame burning upright as a gathered charge
 * does, a shot flying the way it goes, grown with its charge.
 */
public final class SpiritFlameRenderer<T extends Entity> extends EntityRenderer<T> {
    private static final int DETAIL = 1;
    /** The steady span of a gathered charge, whose ages a free flame runs through over and over. */
    private static final float STEADY_FROM = 30.0F;
    private static final float STEADY_TICKS = 56.0F;
    /** The age a launched charge flies at. */
    private static final float FLYING = 90.0F;

    public SpiritFlameRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight) {
        SpellVfxClient.Quads quads = new SpellVfxClient.Quads(buffer.m_6299_(RenderType.m_110502_()),
                poseStack.m_85850_().m_252922_());
        float age = entity.f_19797_ + partialTick;
        if (entity instanceof FlameShotEntity shot) {
            ChargedFlameShape.emit(shot.kind(), FLYING + age, 0.5F * shot.powerMultiplier(), true, DETAIL,
                    new ChargedFlameRenderer.Strokes(quads, Vec3.f_82478_, CombatImpactShapes.basis(shot.m_20184_())));
        } else if (entity instanceof SpiritFlameEntity flame) {
            ChargedFlameShape.emit(flame.kind(), steadyAge(age), 0.5F, false, DETAIL,
                    new ChargedFlameRenderer.Strokes(quads, Vec3.f_82478_, CombatImpactShapes.basis(new Vec3(0.0D, 1.0D, 0.0D))));
        }
    }

    /** A burning flame's age in a gathered charge's steady span, going round it as time passes. */
    static float steadyAge(float ticks) {
        return STEADY_FROM + ticks % STEADY_TICKS;
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return TextureAtlas.f_118259_;
    }
}
