/*
 * Handles the mod bus's client events. At client setup it binds seven menu types to their screen
 * constructors, queued as main-thread work, and then registers the Lingzhou client events. When
 * renderers are registered, it gives every listed entity type a renderer: many get NoopRenderer,
 * so they exist on the client but draw nothing themselves. It also gives block entity renderers to
 * five block entity types. When particle providers are registered, twelve particle types all get
 * the end rod's provider, each with its own sprites.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.alchemy.AlchemyContent;
import com.example.immortal_cultivation_mod.block.ModBlockEntities;
import com.example.immortal_cultivation_mod.client.flame.SpiritFlameBlockRenderer;
import com.example.immortal_cultivation_mod.client.flame.SpiritFlameRenderer;
import com.example.immortal_cultivation_mod.client.renderer.GeoRockBlockRenderer;
import com.example.immortal_cultivation_mod.client.renderer.LingzhouCoreBlockRenderer;
import com.example.immortal_cultivation_mod.client.renderer.LingzhouShipRenderer;
import com.example.immortal_cultivation_mod.client.renderer.NpcCultivatorRenderer;
import com.example.immortal_cultivation_mod.client.renderer.RestrictionTableRenderer;
import com.example.immortal_cultivation_mod.client.renderer.SpellProjectileRenderer;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.hair.HairContent;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.screen.DebugWeaponEditorScreen;
import com.example.immortal_cultivation_mod.screen.DingScreen;
import com.example.immortal_cultivation_mod.screen.HairStylingScreen;
import com.example.immortal_cultivation_mod.screen.JadeBottleScreen;
import com.example.immortal_cultivation_mod.screen.LingzhouCoreScreen;
import com.example.immortal_cultivation_mod.screen.ModScreens;
import com.example.immortal_cultivation_mod.screen.RestrictionTableScreen;
import com.example.immortal_cultivation_mod.screen.TalismanDrawingScreen;

import java.util.List;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.particle.EndRodParticle;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The client's setup: the screens of the mod's menus, its renderers and its input handlers.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ModClientSetup {
    private ModClientSetup() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Screen registration is deferred to the main thread, because setup events may run in
        // parallel across mods.
        event.enqueueWork(() -> {
            MenuScreens.register(ModScreens.LINGZHOU_CORE.get(), LingzhouCoreScreen::new);
            MenuScreens.register(ModScreens.DING.get(), DingScreen::new);
            MenuScreens.register(ModScreens.RESTRICTION_TABLE.get(), RestrictionTableScreen::new);
            MenuScreens.register(ModScreens.TALISMAN_DRAWING.get(), TalismanDrawingScreen::new);
            MenuScreens.register(ModScreens.DEBUG_WEAPON_EDITOR.get(), DebugWeaponEditorScreen::new);
            MenuScreens.register(AlchemyContent.BOTTLE_MENU.get(), JadeBottleScreen::new);
            MenuScreens.register(HairContent.MENU.get(), HairStylingScreen::new);
        });
        // This runs straight away on the setup event's thread, not inside the queued work above,
        // so it does not wait for the screens.
        LingzhouClientEvents.register();
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The ship is the only entity type here with a renderer of its own name; the types below
        // share renderers or draw nothing.
        event.registerEntityRenderer(ModEntities.LINGZHOU_SHIP.get(), LingzhouShipRenderer::new);
        // The Qi slash and the talisman ward have nothing drawn by an entity renderer.
        event.registerEntityRenderer(ModEntities.WEAPON_QI_SLASH.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.TALISMAN_WARD.get(), NoopRenderer::new);
        // The lightning charge and the elemental techniques' projectiles have no model of their own:
        // what shows of them is the spells' visuals.
        event.registerEntityRenderer(ModEntities.LIGHTNING_PROJECTILE.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.ELEMENTAL_TECHNIQUE_PROJECTILE.get(), NoopRenderer::new);
        // SpellProjectileRenderer takes a name string that picks its look; the wind blade and the
        // light beam differ only in that string.
        event.registerEntityRenderer(ModEntities.WIND_BLADE_PROJECTILE.get(),
                context -> new SpellProjectileRenderer<>(context, "wind_blade"));
        event.registerEntityRenderer(ModEntities.LIGHT_BEAM_PROJECTILE.get(),
                context -> new SpellProjectileRenderer<>(context, "light_beam_attack"));
        // The ice is its clients' particles; the anchor itself shows nothing.
        event.registerEntityRenderer(ModEntities.ICE_FX_ANCHOR.get(), NoopRenderer::new);
        // The spirit flame and the flame shot share one renderer, so a change to
        // SpiritFlameRenderer changes both.
        event.registerEntityRenderer(ModEntities.SPIRIT_FLAME.get(), SpiritFlameRenderer::new);
        event.registerEntityRenderer(ModEntities.FLAME_SHOT.get(), SpiritFlameRenderer::new);
        // The vault guardian, the three cultivator realms and the mortal NPC all share
        // NpcCultivatorRenderer; a change there affects all five.
        event.registerEntityRenderer(ModEntities.JINDAN_VAULT_GUARDIAN.get(), NpcCultivatorRenderer::new);
        event.registerEntityRenderer(ModEntities.LIANQI_CULTIVATOR.get(), NpcCultivatorRenderer::new);
        event.registerEntityRenderer(ModEntities.ZHUJI_CULTIVATOR.get(), NpcCultivatorRenderer::new);
        event.registerEntityRenderer(ModEntities.JINDAN_CULTIVATOR.get(), NpcCultivatorRenderer::new);
        event.registerEntityRenderer(ModEntities.FANREN_NPC.get(), NpcCultivatorRenderer::new);
        // The Xuanjin beast's geometry, clips and atlas are not in the tree; the flying sword gets
        // its look with the sword-riding art, the dragon, its soul and the bestiary's beasts with
        // the beasts; until then they are not drawn.
        event.registerEntityRenderer(ModEntities.XUANJIN_ZHENG.get(), NoopRenderer::new);
        // These types are registered with NoopRenderer so the client can hold them while showing
        // nothing.
        event.registerEntityRenderer(ModEntities.FLYING_SWORD.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.ESCAPED_YUANYING_CORE.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.INK_ARMORED_STONE_DEVOURING_TORTOISE.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.GREEN_PATTERNED_SPIRIT_DEVOURING_RAT.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.IRON_SCALE_SCORPION.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.WIND_FEATHER_CLIFF_DEER.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.EMBER_FEATHER_FIRE_OWL.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.BLOOD_APE_DEMON_GENERAL.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.FROSTSPINE_CAVE_BEAR.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.THUNDERHORN_ROCK_BADGER.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.AZURE_SPIRIT_SILKWORM.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.KONGMING_BEETLE.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.ZHUJI_PHANTOM_VEIL_FOX.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.PHANTOM_VEIL_FOX.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.PHANTOM_VEIL_FOX_CLONE.get(), NoopRenderer::new);
        // The beasts' fire patch also draws nothing through its entity renderer.
        event.registerEntityRenderer(ModEntities.CULTIVATION_BEAST_FIRE_PATCH.get(), NoopRenderer::new);
        // The beasts' shots show their items.
        event.registerEntityRenderer(ModEntities.CRIMSON_DRAGON_SCALE_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRIMSON_FLAME_FIREBALL.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.KONGMING_CRYSTAL_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.PHANTOM_FOXFIRE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CULTIVATION_BEAST_PROJECTILE.get(), ThrownItemRenderer::new);
        // Block entity renderers are bound per block entity type.
        event.registerBlockEntityRenderer(ModBlockEntities.LINGZHOU_CORE.get(), LingzhouCoreBlockRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.GEO_ROCK.get(), GeoRockBlockRenderer::new);
        // The ding reuses the geo rock's renderer.
        event.registerBlockEntityRenderer(ModBlockEntities.DING.get(), GeoRockBlockRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.RESTRICTION_TABLE.get(), RestrictionTableRenderer::new);
        // The spirit flame block has its own renderer, separate from the spirit flame entity's.
        event.registerBlockEntityRenderer(ModBlockEntities.SPIRIT_FLAME.get(), SpiritFlameBlockRenderer::new);
    }

    /** The Qi and sun-fire particles drift and fade like end rods, each with the sprites of its particles/ file. */
    @SubscribeEvent
    public static void registerParticles(RegisterParticleProvidersEvent event) {
        // A particle type missing from this list has no provider on the client; a new type must be
        // added here to be drawn.
        for (var type : List.of(ModParticles.METHOD_QI_LIGHT, ModParticles.METHOD_QI_FIRE, ModParticles.METHOD_QI_EARTH,
                ModParticles.METHOD_QI_WIND, ModParticles.METHOD_QI_WATER, ModParticles.METHOD_QI_BLOOD,
                ModParticles.METHOD_QI_NEUTRAL, ModParticles.METHOD_QI_DARK, ModParticles.SOLAR_EMBER,
                ModParticles.SOLAR_CORE, ModParticles.DRAGON_EMBER, ModParticles.DRAGON_SCALE_SPARK)) {
            // Every type shares EndRodParticle.Provider; only the sprite set registered for each
            // type differs.
            event.registerSpriteSet(type.get(), EndRodParticle.Provider::new);
        }
    }
}
