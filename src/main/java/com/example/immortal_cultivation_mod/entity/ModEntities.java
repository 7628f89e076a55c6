package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.flame.SpiritFlameEntity;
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
    public static final RegistryObject<EntityType<CultivationBestiaryBeastEntity>> IRON_SCALE_SCORPION =
            ENTITY_TYPES.register("iron_scale_scorpion", () -> EntityType.Builder
                    .<CultivationBestiaryBeastEntity>m_20704_((type, level) -> new CultivationBestiaryBeastEntity(type, level,
                            CultivationBestiaryBeastEntity.Kind.IRON_SCALE_SCORPION), MobCategory.MONSTER)
                    .m_20699_(1.2F, 0.7F).m_20702_(10).m_20712_("iron_scale_scorpion"));
    public static final RegistryObject<EntityType<CultivationBestiaryBeastEntity>> WIND_FEATHER_CLIFF_DEER =
            ENTITY_TYPES.register("wind_feather_cliff_deer", () -> EntityType.Builder
                    .<CultivationBestiaryBeastEntity>m_20704_((type, level) -> new CultivationBestiaryBeastEntity(type, level,
                            CultivationBestiaryBeastEntity.Kind.WIND_FEATHER_CLIFF_DEER), MobCategory.MONSTER)
                    .m_20699_(0.9F, 1.6F).m_20702_(10).m_20712_("wind_feather_cliff_deer"));
    public static final RegistryObject<EntityType<CultivationBestiaryBeastEntity>> EMBER_FEATHER_FIRE_OWL =
            ENTITY_TYPES.register("ember_feather_fire_owl", () -> EntityType.Builder
                    .<CultivationBestiaryBeastEntity>m_20704_((type, level) -> new CultivationBestiaryBeastEntity(type, level,
                            CultivationBestiaryBeastEntity.Kind.EMBER_FEATHER_FIRE_OWL), MobCategory.MONSTER)
                    .m_20699_(0.7F, 0.9F).m_20702_(10).m_20712_("ember_feather_fire_owl"));
    public static final RegistryObject<EntityType<CrimsonScaleFlameLizardEntity>> CRIMSON_SCALE_FLAME_LIZARD = ENTITY_TYPES.register(
            "crimson_scale_flame_lizard", () -> EntityType.Builder.<CrimsonScaleFlameLizardEntity>m_20704_(CrimsonScaleFlameLizardEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.6F, 1.0F).m_20702_(10).m_20712_("crimson_scale_flame_lizard"));
    public static final RegistryObject<EntityType<BloodApeDemonGeneralEntity>> BLOOD_APE_DEMON_GENERAL = ENTITY_TYPES.register(
            "blood_ape_demon_general", () -> EntityType.Builder.<BloodApeDemonGeneralEntity>m_20704_(BloodApeDemonGeneralEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.6F, 3.0F).m_20702_(10).m_20712_("blood_ape_demon_general"));
    public static final RegistryObject<EntityType<FrostspineCaveBearEntity>> FROSTSPINE_CAVE_BEAR = ENTITY_TYPES.register(
            "frostspine_cave_bear", () -> EntityType.Builder.<FrostspineCaveBearEntity>m_20704_(FrostspineCaveBearEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.6F, 1.6F).m_20702_(10).m_20712_("frostspine_cave_bear"));
    public static final RegistryObject<EntityType<ThunderhornRockBadgerEntity>> THUNDERHORN_ROCK_BADGER = ENTITY_TYPES.register(
            "thunderhorn_rock_badger", () -> EntityType.Builder.<ThunderhornRockBadgerEntity>m_20704_(ThunderhornRockBadgerEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 0.7F).m_20702_(10).m_20712_("thunderhorn_rock_badger"));
    public static final RegistryObject<EntityType<AzureSpiritSilkwormEntity>> AZURE_SPIRIT_SILKWORM = ENTITY_TYPES.register(
            "azure_spirit_silkworm", () -> EntityType.Builder.<AzureSpiritSilkwormEntity>m_20704_(AzureSpiritSilkwormEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.4F, 0.3F).m_20702_(10).m_20712_("azure_spirit_silkworm"));
    public static final RegistryObject<EntityType<KongmingBeetleEntity>> KONGMING_BEETLE = ENTITY_TYPES.register(
            "kongming_beetle", () -> EntityType.Builder.<KongmingBeetleEntity>m_20704_(KongmingBeetleEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.0F, 0.8F).m_20702_(10).m_20712_("kongming_beetle"));
    /** The Foundation fox and the Nascent Soul fox. */
    public static final RegistryObject<EntityType<PhantomVeilFoxEntity>> ZHUJI_PHANTOM_VEIL_FOX = ENTITY_TYPES.register(
            "zhuji_phantom_veil_fox", () -> EntityType.Builder.<PhantomVeilFoxEntity>m_20704_((type, level) -> new PhantomVeilFoxEntity(type, level, "筑基后期"), MobCategory.MONSTER)
                    .m_20699_(0.6F, 0.7F).m_20702_(10).m_20712_("zhuji_phantom_veil_fox"));
    public static final RegistryObject<EntityType<PhantomVeilFoxEntity>> PHANTOM_VEIL_FOX = ENTITY_TYPES.register(
            "phantom_veil_fox", () -> EntityType.Builder.<PhantomVeilFoxEntity>m_20704_((type, level) -> new PhantomVeilFoxEntity(type, level, "元婴前期"), MobCategory.MONSTER)
                    .m_20699_(0.6F, 0.7F).m_20702_(10).m_20712_("phantom_veil_fox"));
    public static final RegistryObject<EntityType<PhantomVeilFoxCloneEntity>> PHANTOM_VEIL_FOX_CLONE = ENTITY_TYPES.register(
            "phantom_veil_fox_clone", () -> EntityType.Builder.<PhantomVeilFoxCloneEntity>m_20704_(PhantomVeilFoxCloneEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 0.7F).m_20702_(10).m_20712_("phantom_veil_fox_clone"));
    public static final RegistryObject<EntityType<CrimsonDragonScaleProjectileEntity>> CRIMSON_DRAGON_SCALE_PROJECTILE = ENTITY_TYPES.register(
            "crimson_dragon_scale_projectile", () -> EntityType.Builder.<CrimsonDragonScaleProjectileEntity>m_20704_(CrimsonDragonScaleProjectileEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20702_(8).m_20712_("crimson_dragon_scale_projectile"));
    public static final RegistryObject<EntityType<CrimsonFlameFireballEntity>> CRIMSON_FLAME_FIREBALL = ENTITY_TYPES.register(
            "crimson_flame_fireball", () -> EntityType.Builder.<CrimsonFlameFireballEntity>m_20704_(CrimsonFlameFireballEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 0.6F).m_20702_(8).m_20712_("crimson_flame_fireball"));
    public static final RegistryObject<EntityType<KongmingCrystalProjectileEntity>> KONGMING_CRYSTAL_PROJECTILE = ENTITY_TYPES.register(
            "kongming_crystal_projectile", () -> EntityType.Builder.<KongmingCrystalProjectileEntity>m_20704_(KongmingCrystalProjectileEntity::new, MobCategory.MISC)
                    .m_20699_(0.4F, 0.4F).m_20702_(8).m_20712_("kongming_crystal_projectile"));
    public static final RegistryObject<EntityType<PhantomFoxfireProjectileEntity>> PHANTOM_FOXFIRE = ENTITY_TYPES.register(
            "phantom_foxfire", () -> EntityType.Builder.<PhantomFoxfireProjectileEntity>m_20704_(PhantomFoxfireProjectileEntity::new, MobCategory.MISC)
                    .m_20699_(0.4F, 0.4F).m_20702_(8).m_20712_("phantom_foxfire"));
    public static final RegistryObject<EntityType<CultivationBeastProjectileEntity>> CULTIVATION_BEAST_PROJECTILE = ENTITY_TYPES.register(
            "cultivation_beast_projectile", () -> EntityType.Builder.<CultivationBeastProjectileEntity>m_20704_(CultivationBeastProjectileEntity::new, MobCategory.MISC)
                    .m_20699_(0.4F, 0.4F).m_20702_(8).m_20712_("cultivation_beast_projectile"));
    public static final RegistryObject<EntityType<CultivationBeastFirePatchEntity>> CULTIVATION_BEAST_FIRE_PATCH = ENTITY_TYPES.register(
            "cultivation_beast_fire_patch", () -> EntityType.Builder.<CultivationBeastFirePatchEntity>m_20704_(CultivationBeastFirePatchEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 0.2F).m_20702_(8).m_20712_("cultivation_beast_fire_patch"));

    private ModEntities() {
    }

    /** A spirit flame burning free where it appeared, waiting for a vessel. */
    public static final RegistryObject<EntityType<SpiritFlameEntity>> SPIRIT_FLAME = ENTITY_TYPES.register("spirit_flame",
            () -> EntityType.Builder.<SpiritFlameEntity>m_20704_(SpiritFlameEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20702_(8).m_20712_("spirit_flame"));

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
        event.put(IRON_SCALE_SCORPION.get(), CultivationBestiaryBeastEntity.createAttributes(60.0D, 8.0D).m_22265_());
        event.put(WIND_FEATHER_CLIFF_DEER.get(), CultivationBestiaryBeastEntity.createAttributes(90.0D, 2.0D).m_22265_());
        event.put(EMBER_FEATHER_FIRE_OWL.get(), CultivationBestiaryBeastEntity.createAttributes(240.0D, 4.0D).m_22265_());
        event.put(CRIMSON_SCALE_FLAME_LIZARD.get(), CrimsonScaleFlameLizardEntity.createAttributes().m_22265_());
        event.put(BLOOD_APE_DEMON_GENERAL.get(), BloodApeDemonGeneralEntity.createAttributes().m_22265_());
        event.put(FROSTSPINE_CAVE_BEAR.get(), FrostspineCaveBearEntity.createAttributes().m_22265_());
        event.put(THUNDERHORN_ROCK_BADGER.get(), ThunderhornRockBadgerEntity.createAttributes().m_22265_());
        event.put(AZURE_SPIRIT_SILKWORM.get(), AzureSpiritSilkwormEntity.createAttributes().m_22265_());
        event.put(KONGMING_BEETLE.get(), KongmingBeetleEntity.createAttributes().m_22265_());
        event.put(ZHUJI_PHANTOM_VEIL_FOX.get(), PhantomVeilFoxEntity.createAttributes(300.0D).m_22265_());
        event.put(PHANTOM_VEIL_FOX.get(), PhantomVeilFoxEntity.createAttributes(3000.0D).m_22265_());
        event.put(PHANTOM_VEIL_FOX_CLONE.get(), PhantomVeilFoxCloneEntity.createAttributes().m_22265_());
    }
}
