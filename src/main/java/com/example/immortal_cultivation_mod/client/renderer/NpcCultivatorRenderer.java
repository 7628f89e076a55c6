package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcSkinCatalog;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.PathfinderMob;

/**
 * Draws an NPC cultivator on the player's model, dressed in its skin from NpcSkinCatalog; an NPC
 * whose skin id the catalog does not know wears the first cultivator skin.
 */
public class NpcCultivatorRenderer extends HumanoidMobRenderer<PathfinderMob, PlayerModel<PathfinderMob>> {
    private static final ResourceLocation FALLBACK =
            NpcSkinCatalog.texture(NpcSkinCatalog.CULTIVATOR_SKINS.get(0).texture());

    public NpcCultivatorRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(PathfinderMob entity) {
        ResourceLocation skin = entity instanceof CultivationNpc npc
                ? NpcSkinCatalog.texture(npc.getNpcSkinId()) : null;
        return skin == null ? FALLBACK : skin;
    }
}
