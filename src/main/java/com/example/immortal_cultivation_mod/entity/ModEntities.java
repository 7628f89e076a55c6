package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's entity types. Each entry comes in with its class.
 */
public final class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "immortal_cultivation_mod");

    /** The ship sizes itself to its blocks; the type's size is the empty ship's. */
    public static final RegistryObject<EntityType<LingzhouShipEntity>> LINGZHOU_SHIP = ENTITY_TYPES.register("lingzhou_ship",
            () -> EntityType.Builder.<LingzhouShipEntity>m_20704_(LingzhouShipEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F).m_20702_(10).m_20712_("lingzhou_ship"));
    /** Drawn through its visual, not as a model; the type's size is the blade's centre. */
    public static final RegistryObject<EntityType<WeaponQiSlashEntity>> WEAPON_QI_SLASH = ENTITY_TYPES.register("weapon_qi_slash",
            () -> EntityType.Builder.<WeaponQiSlashEntity>m_20704_(WeaponQiSlashEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20702_(8).m_20712_("weapon_qi_slash"));
    public static final RegistryObject<EntityType<VaultGuardianEntity>> JINDAN_VAULT_GUARDIAN = ENTITY_TYPES.register(
            "jindan_vault_guardian", () -> EntityType.Builder.<VaultGuardianEntity>m_20704_(VaultGuardianEntity::new,
                    MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("jindan_vault_guardian"));
    public static final RegistryObject<EntityType<LightningProjectileEntity>> LIGHTNING_PROJECTILE = ENTITY_TYPES.register(
            "lightning_projectile", () -> EntityType.Builder.<LightningProjectileEntity>m_20704_(
                    LightningProjectileEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(8)
                    .m_20712_("lightning_projectile"));
    public static final RegistryObject<EntityType<WindBladeProjectileEntity>> WIND_BLADE_PROJECTILE = ENTITY_TYPES.register(
            "wind_blade_projectile", () -> EntityType.Builder.<WindBladeProjectileEntity>m_20704_(
                    WindBladeProjectileEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(8)
                    .m_20712_("wind_blade_projectile"));
    public static final RegistryObject<EntityType<ElementalTechniqueProjectileEntity>> ELEMENTAL_TECHNIQUE_PROJECTILE =
            ENTITY_TYPES.register("elemental_technique_projectile", () -> EntityType.Builder
                    .<ElementalTechniqueProjectileEntity>m_20704_(ElementalTechniqueProjectileEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20702_(8).m_20712_("elemental_technique_projectile"));
    public static final RegistryObject<EntityType<LightBeamProjectileEntity>> LIGHT_BEAM_PROJECTILE = ENTITY_TYPES.register(
            "light_beam_projectile", () -> EntityType.Builder.<LightBeamProjectileEntity>m_20704_(
                    LightBeamProjectileEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20702_(8)
                    .m_20712_("light_beam_projectile"));
    /** A talisman's ward; it has no body to collide with. */
    public static final RegistryObject<EntityType<TalismanWardEntity>> TALISMAN_WARD = ENTITY_TYPES.register(
            "talisman_ward", () -> EntityType.Builder.<TalismanWardEntity>m_20704_(TalismanWardEntity::new,
                    MobCategory.MISC).m_20699_(0.5F, 0.1F).m_20702_(8).m_20712_("talisman_ward"));
    public static final RegistryObject<EntityType<IceFxAnchorEntity>> ICE_FX_ANCHOR = ENTITY_TYPES.register(
            "ice_fx_anchor", () -> EntityType.Builder.<IceFxAnchorEntity>m_20704_(IceFxAnchorEntity::new,
                    MobCategory.MISC).m_20699_(0.1F, 0.1F).m_20702_(8).m_20712_("ice_fx_anchor"));
    public static final RegistryObject<EntityType<LianqiCultivatorEntity>> LIANQI_CULTIVATOR = ENTITY_TYPES.register(
            "lianqi_cultivator", () -> EntityType.Builder.<LianqiCultivatorEntity>m_20704_(LianqiCultivatorEntity::new,
                    MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("lianqi_cultivator"));
    public static final RegistryObject<EntityType<ZhujiCultivatorEntity>> ZHUJI_CULTIVATOR = ENTITY_TYPES.register(
            "zhuji_cultivator", () -> EntityType.Builder.<ZhujiCultivatorEntity>m_20704_(ZhujiCultivatorEntity::new,
                    MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("zhuji_cultivator"));
    public static final RegistryObject<EntityType<JindanCultivatorEntity>> JINDAN_CULTIVATOR = ENTITY_TYPES.register(
            "jindan_cultivator", () -> EntityType.Builder.<JindanCultivatorEntity>m_20704_(JindanCultivatorEntity::new,
                    MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("jindan_cultivator"));
    public static final RegistryObject<EntityType<FanrenNpcEntity>> FANREN_NPC = ENTITY_TYPES.register(
            "fanren_npc", () -> EntityType.Builder.<FanrenNpcEntity>m_20704_(FanrenNpcEntity::new,
                    MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("fanren_npc"));
    public static final RegistryObject<EntityType<XuanjinZhengEntity>> XUANJIN_ZHENG = ENTITY_TYPES.register(
            "xuanjin_zheng", () -> EntityType.Builder.<XuanjinZhengEntity>m_20704_(XuanjinZhengEntity::new,
                    MobCategory.CREATURE).m_20699_(2.2F, 3.2F).m_20702_(10).m_20712_("xuanjin_zheng"));
    public static final RegistryObject<EntityType<FlyingSwordEntity>> FLYING_SWORD = ENTITY_TYPES.register("flying_sword",
            () -> EntityType.Builder.<FlyingSwordEntity>m_20704_(FlyingSwordEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 0.3F).m_20702_(10).m_20712_("flying_sword"));
    public static final RegistryObject<EntityType<CrimsonSkyFlameFloodDragonEntity>> CRIMSON_SKY_FLAME_FLOOD_DRAGON =
            ENTITY_TYPES.register("crimson_sky_flame_flood_dragon", () -> EntityType.Builder
                    .<CrimsonSkyFlameFloodDragonEntity>m_20704_(CrimsonSkyFlameFloodDragonEntity::new, MobCategory.MONSTER)
                    .m_20699_(4.0F, 3.0F).m_20702_(16).m_20712_("crimson_sky_flame_flood_dragon"));
    public static final RegistryObject<EntityType<EscapedYuanyingCoreEntity>> ESCAPED_YUANYING_CORE = ENTITY_TYPES.register(
            "escaped_yuanying_core", () -> EntityType.Builder.<EscapedYuanyingCoreEntity>m_20704_(
                    EscapedYuanyingCoreEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 0.6F).m_20702_(10)
                    .m_20712_("escaped_yuanying_core"));
    public static final RegistryObject<EntityType<CultivationBestiaryBeastEntity>> INK_ARMORED_STONE_DEVOURING_TORTOISE =
            ENTITY_TYPES.register("ink_armored_stone_devouring_tortoise", () -> EntityType.Builder
                    .<CultivationBestiaryBeastEntity>m_20704_((type, level) -> new CultivationBestiaryBeastEntity(type, level,
                            CultivationBestiaryBeastEntity.Kind.STONE_DEVOURING_TORTOISE), MobCategory.MONSTER)
                    .m_20699_(1.4F, 0.9F).m_20702_(10).m_20712_("ink_armored_stone_devouring_tortoise"));
    public static final RegistryObject<EntityType<CultivationBestiaryBeastEntity>> GREEN_PATTERNED_SPIRIT_DEVOURING_RAT =
            ENTITY_TYPES.register("green_patterned_spirit_devouring_rat", () -> EntityType.Builder
                    .<CultivationBestiaryBeastEntity>m_20704_((type, level) -> new CultivationBestiaryBeastEntity(type, level,
                            CultivationBestiaryBeastEntity.Kind.SPIRIT_DEVOURING_RAT), MobCategory.MONSTER)
                    .m_20699_(0.6F, 0.5F).m_20702_(10).m_20712_("green_patterned_spirit_devouring_rat"));

    private ModEntities() {
    }

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        modBus.addListener(ModEntities::registerAttributes);
    }

    /** The attribute sets of the mod's living entities. */
    private static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(JINDAN_VAULT_GUARDIAN.get(), VaultGuardianEntity.createAttributes().m_22265_());
        event.put(LIANQI_CULTIVATOR.get(), LianqiCultivatorEntity.createAttributes().m_22265_());
        event.put(ZHUJI_CULTIVATOR.get(), ZhujiCultivatorEntity.createAttributes().m_22265_());
        event.put(JINDAN_CULTIVATOR.get(), JindanCultivatorEntity.createAttributes().m_22265_());
        event.put(FANREN_NPC.get(), FanrenNpcEntity.createAttributes().m_22265_());
        event.put(XUANJIN_ZHENG.get(), XuanjinZhengEntity.createAttributes().m_22265_());
        event.put(CRIMSON_SKY_FLAME_FLOOD_DRAGON.get(), CrimsonSkyFlameFloodDragonEntity.createAttributes().m_22265_());
        event.put(ESCAPED_YUANYING_CORE.get(), EscapedYuanyingCoreEntity.createAttributes().m_22265_());
        event.put(INK_ARMORED_STONE_DEVOURING_TORTOISE.get(), CultivationBestiaryBeastEntity.createAttributes(160.0D, 12.0D)
                .m_22265_());
        event.put(GREEN_PATTERNED_SPIRIT_DEVOURING_RAT.get(), CultivationBestiaryBeastEntity.createAttributes(40.0D, 0.0D)
                .m_22265_());
    }
}
