/*
 * Draws a projectile entity as generated ribbon quads rather than a model. Each frame it opens a
 * buffer, sets up a frame aligned with the entity's velocity, and has SpellRibbonShapes emit the
 * named spell's geometry into it. The spell name is fixed at construction and picks both the
 * colour and the shapes, so one renderer class serves several projectile types.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.SpellVfxClient;
import com.example.immortal_cultivation_mod.effect.CombatImpactShapes;
import com.example.immortal_cultivation_mod.effect.SpellRibbonShapes;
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
 * Draws a spell's projectile as the spell's ribbons, facing the way it flies.
 */
public final class SpellProjectileRenderer<T extends Entity> extends EntityRenderer<T> {
    private final String spell;

    public SpellProjectileRenderer(EntityRendererProvider.Context context, String spell) {
        super(context);
        this.spell = spell;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight) {
        SpellVfxClient.Quads quads = new SpellVfxClient.Quads(buffer.m_6299_(RenderType.m_110502_()),
                poseStack.m_85850_().m_252922_());
        // The frame sits at the zero vector because the pose stack is already at the entity. Its
        // basis comes from the velocity, so the ribbons point along the flight.
        quads.frame(Vec3.f_82478_, CombatImpactShapes.basis(entity.m_20184_()), 1.0D, SpellRibbonShapes.color(spell));
        SpellRibbonShapes.emit(spell, entity.f_19797_ + partialTick, quads, 24);
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return TextureAtlas.f_118259_;
    }
}
