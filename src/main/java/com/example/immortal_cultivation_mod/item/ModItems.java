/*
 * Declares and registers every item of the mod through one DeferredRegister. Each static field,
 * the static block and each helper call adds an entry to ITEMS while the class initializes, in
 * text order. The Forge item registry builds each item from its supplier later, once register has
 * attached ITEMS to the mod bus. Helpers stamp out the repeated shapes: block items, flame seeds,
 * garments, outer systems, higher weapons and forging slips, whose names are the recipe id plus
 * "_yujian". Entries not kept in a field are reached by id, as HigherWeaponRecipes.item does.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.FlameSeedItem;
import com.example.immortal_cultivation_mod.flame.FlameVesselItem;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipItem;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.system.OuterSystemType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's items. Each entry comes in with its class.
 */
public final class ModItems {
    /**
     * Must stay the first static field: static fields and the static block run in text order, so a
     * register call placed above it would meet a null ITEMS.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "immortal_cultivation_mod");

    /** How many hits a garment takes before it is worn out. */
    private static final int GARMENT_DURABILITY = 200;

    private ModItems() {
    }

    public static final RegistryObject<Item> LINGZHOU = ITEMS.register("lingzhou",
            () -> new LingzhouShipItem(new Item.Properties().m_41487_(1)));
    /**
     * Each blockItem call wraps a block declared in ModBlocks, so reading these fields also
     * initializes ModBlocks and its own registrations first.
     */
    public static final RegistryObject<Item> LINGZHOU_CORE_LOW = blockItem(ModBlocks.LINGZHOU_CORE_LOW);
    public static final RegistryObject<Item> LINGZHOU_CORE_MEDIUM = blockItem(ModBlocks.LINGZHOU_CORE_MEDIUM);
    public static final RegistryObject<Item> LINGZHOU_CORE_HIGH = blockItem(ModBlocks.LINGZHOU_CORE_HIGH);
    public static final RegistryObject<Item> LINGZHOU_CORE_SECT = blockItem(ModBlocks.LINGZHOU_CORE_SECT);
    public static final RegistryObject<Item> LINGZHOU_HELM = blockItem(ModBlocks.LINGZHOU_HELM);

    public static final RegistryObject<Item> CU_TIE_XIAODING = blockItem(ModBlocks.CU_TIE_XIAODING);
    public static final RegistryObject<Item> QINGTONG_YINHUO_DING = blockItem(ModBlocks.QINGTONG_YINHUO_DING);
    public static final RegistryObject<Item> CHI_JIN_SANYANG_DING = blockItem(ModBlocks.CHI_JIN_SANYANG_DING);
    public static final RegistryObject<Item> RESTRICTION_TABLE = blockItem(ModBlocks.RESTRICTION_TABLE);
    public static final RegistryObject<Item> CHITONG_SUI = blockItem(ModBlocks.CHITONG_SUI);
    public static final RegistryObject<Item> QIANNIAN_LINGMU_HEART = blockItem(ModBlocks.QIANNIAN_LINGMU_HEART);
    /**
     * One block item for each entry of ModBlocks.REALM_SPELL_SCROLLS, in that list's order;
     * Stream.toList returns a list that cannot be modified, and an empty block list gives an empty
     * list.
     */
    public static final List<RegistryObject<Item>> REALM_SPELL_SCROLLS = ModBlocks.REALM_SPELL_SCROLLS.stream()
            .map(ModItems::blockItem).toList();
    /** A Golden Core cultivator's demon core. */
    public static final RegistryObject<Item> JINDAN_YAODAN = ITEMS.register("jindan_yaodan",
            () -> new Item(new Item.Properties().m_41487_(1)));
    /** A Foundation Establishment cultivator's demon core. */
    public static final RegistryObject<Item> ZHUJI_YAODAN = ITEMS.register("zhuji_yaodan",
            () -> new Item(new Item.Properties().m_41487_(1)));
    /** The lantern that holds the Xuanjin beast; it has no recipe. */
    public static final RegistryObject<Item> XUANJIN_SEAL = ITEMS.register("xuanjin_seal",
            () -> new Item(new Item.Properties().m_41487_(1)));
    /** A Nascent Soul beast's demon core. */
    public static final RegistryObject<Item> YUANYING_YAODAN = ITEMS.register("yuanying_yaodan",
            () -> new Item(new Item.Properties().m_41487_(1)));
    /** The flame dragon's horn, which the dragon flame's seed is refined from. */
    public static final RegistryObject<Item> YANJIAO_HORN = ITEMS.register("yanjiao_horn",
            () -> new Item(new Item.Properties()));
    /** Golden Core beast parts. */
    public static final RegistryObject<Item> FLAME_RADIANCE_BONE = ITEMS.register("flame_radiance_bone",
            () -> new Item(new Item.Properties()));
    /**
     * Like the other parts and shots down to KONGMING_STONE, built without the m_41487_(1) setting
     * the demon cores above carry.
     */
    public static final RegistryObject<Item> IRON_SCALE_PLATE = ITEMS.register("iron_scale_plate",
            () -> new Item(new Item.Properties()));
    /** The beasts' shots: the flood dragon's scale, the bestiary's feathers and pellets, the beetle's crystal. */
    public static final RegistryObject<Item> CHI_LIN = ITEMS.register("chi_lin", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> WIND_FEATHER = ITEMS.register("wind_feather",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> EMBER_FEATHER = ITEMS.register("ember_feather",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> MINERAL_MARROW = ITEMS.register("mineral_marrow",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> KONGMING_STONE = ITEMS.register("kongming_stone",
            () -> new Item(new Item.Properties()));
    /** A forged weapon before tempering: a higher weapon's, and a mortal weapon's. */
    public static final RegistryObject<Item> SWORD_MOLD = ITEMS.register("sword_mold",
            () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> WEAPON_MOLD = ITEMS.register("weapon_mold",
            () -> new Item(new Item.Properties().m_41487_(1)));
    /** The mortal saber, forged from iron over ordinary fire. */
    public static final RegistryObject<Item> DAO = ITEMS.register("dao",
            () -> new SwordItem(Tiers.IRON, 4, -2.8F, new Item.Properties()));
    /**
     * The DAO above is a SwordItem of Tiers.IRON with modifier 4, so with iron's bonus of 2 it
     * adds 6 damage, and its −2.8 gives 4.0 − 2.8 = 1.2 swings a second. Its slip is registered by
     * hand because slip returns nothing, and this one is kept in a field.
     */
    public static final RegistryObject<Item> DAO_YUJIAN = ITEMS.register("dao_yujian",
            () -> new ForgingYujianItem(new Item.Properties().m_41487_(1), "dao"));
    /**
     * Each seed pairs its registry name with a FlameKind; the wood flame's item is called a heart
     * but is built the same way as the seeds.
     */
    public static final RegistryObject<Item> CRIMSON_FLAME_SEED = flameSeed("crimson_flame_seed", FlameKind.CRIMSON);
    public static final RegistryObject<Item> EARTH_FLAME_SEED = flameSeed("earth_flame_seed", FlameKind.EARTH);
    public static final RegistryObject<Item> WOOD_FLAME_HEART = flameSeed("wood_flame_heart", FlameKind.WOOD);
    public static final RegistryObject<Item> SOLAR_FLAME_SEED = flameSeed("solar_flame_seed", FlameKind.SOLAR);
    public static final RegistryObject<Item> NETHER_FLAME_SEED = flameSeed("nether_flame_seed", FlameKind.NETHER);
    public static final RegistryObject<Item> THUNDER_FLAME_SEED = flameSeed("thunder_flame_seed", FlameKind.THUNDER);
    public static final RegistryObject<Item> DRAGON_FLAME_SEED = flameSeed("dragon_flame_seed", FlameKind.DRAGON);
    public static final RegistryObject<Item> HEAVENLY_FLAME_SEED = flameSeed("heavenly_flame_seed", FlameKind.HEAVENLY);
    /** Holds one spirit flame, taken from where it burns; its shots cost Qi. */
    public static final RegistryObject<FlameVesselItem> FLAME_VESSEL = ITEMS.register("flame_vessel",
            () -> new FlameVesselItem(new Item.Properties().m_41487_(1)));
    /** The bojin amulet, whose use raises a water shield; see NpcCombatResources. */
    public static final RegistryObject<Item> BOJIN_HUFU = ITEMS.register("bojin_hufu",
            () -> new Item(new Item.Properties()));
    /** The void-escape talisman, which carries its user a dozen blocks away; see NpcCombatResources. */
    public static final RegistryObject<Item> DUNKONG_TALISMAN = ITEMS.register("dunkong_talisman",
            () -> new Item(new Item.Properties()));
    /** Opens the debug weapon editor. */
    public static final RegistryObject<Item> DEBUG_STAT_EDITOR = ITEMS.register("debug_stat_editor",
            () -> new DebugStatEditorItem(new Item.Properties().m_41487_(1)));
    /** What a failed batch leaves in the ding. */
    public static final RegistryObject<Item> ASHES = ITEMS.register("ashes", () -> new Item(new Item.Properties()));
    /** Accessories whose workings come with their own area; the Dao guidance names them when they act. */
    public static final RegistryObject<Item> SHIELD_BREAKER_RING = ITEMS.register("shield_breaker_ring",
            () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> BLOOD_FANG_PENDANT = ITEMS.register("blood_fang_pendant",
            () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> ENLIGHTENMENT_LEAF = ITEMS.register("enlightenment_leaf",
            () -> new Item(new Item.Properties().m_41487_(1)));
    /** A piece of a broken restricted weapon; see WeaponShardSystem. */
    public static final RegistryObject<Item> WEAPON_SHARD = ITEMS.register("weapon_shard",
            () -> new Item(new Item.Properties().m_41487_(1)));
    /**
     * Slips kept in fields, so they are written out rather than made through slip; each passes its
     * recipe id as the second argument, as slip would.
     */
    public static final RegistryObject<Item> CHI_JIN_SANYANG_DING_YUJIAN = ITEMS.register("chi_jin_sanyang_ding_yujian",
            () -> new ForgingYujianItem(new Item.Properties().m_41487_(1), "chi_jin_sanyang_ding"));
    public static final RegistryObject<Item> CRIMSON_FLAME_SEED_YUJIAN = ITEMS.register("crimson_flame_seed_yujian",
            () -> new ForgingYujianItem(new Item.Properties().m_41487_(1), "crimson_flame_seed"));
    public static final RegistryObject<Item> DRAGON_FLAME_SEED_YUJIAN = ITEMS.register("dragon_flame_seed_yujian",
            () -> new ForgingYujianItem(new Item.Properties().m_41487_(1), "dragon_flame_seed"));

    /** The garments, each worn in its curio slot; see CultivationGarmentItem. */
    public static final RegistryObject<Item> DOUPENG = garment("doupeng", "cloak");
    /**
     * The slot strings used are cloak (three garments), outer_clothes (three), inner_clothes (only
     * HUFU), head_accessory (eight) and boots (only FANGKOU_QIAOJIAN_LV).
     */
    public static final RegistryObject<Item> SHENYI = garment("shenyi", "outer_clothes");
    public static final RegistryObject<Item> HECHANG = garment("hechang", "cloak");
    public static final RegistryObject<Item> YUNJIAN = garment("yunjian", "cloak");
    public static final RegistryObject<Item> CULTIVATION_FAPAO = garment("cultivation_fapao", "outer_clothes");
    public static final RegistryObject<Item> YUANLING_PAO = garment("yuanling_pao", "outer_clothes");
    public static final RegistryObject<Item> HUFU = garment("hufu", "inner_clothes");
    public static final RegistryObject<Item> MIANSHA = garment("miansha", "head_accessory");
    public static final RegistryObject<Item> JIANGPA = garment("jiangpa", "head_accessory");
    public static final RegistryObject<Item> FUTOU = garment("futou", "head_accessory");
    public static final RegistryObject<Item> WUSHA_HAT = garment("wusha_hat", "head_accessory");
    public static final RegistryObject<Item> SONG_WUSHA_HAT = garment("song_wusha_hat", "head_accessory");
    public static final RegistryObject<Item> CHANFU_JIN = garment("chanfu_jin", "head_accessory");
    public static final RegistryObject<Item> EMBROIDERED_FOREHEAD_BAND = garment("embroidered_forehead_band", "head_accessory");
    public static final RegistryObject<Item> VEILED_DOULI = garment("veiled_douli", "head_accessory");
    public static final RegistryObject<Item> FANGKOU_QIAOJIAN_LV = garment("fangkou_qiaojian_lv", "boots");
    /** The chest pieces, worn in the chest armour slot. */
    public static final RegistryObject<Item> NEIJIA_CHESTPLATE = ITEMS.register("neijia_chestplate",
            () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    /**
     * Same iron material and chest type as the piece above; the three chest pieces differ here
     * only by name.
     */
    public static final RegistryObject<Item> ZHONGYI = ITEMS.register("zhongyi",
            () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    public static final RegistryObject<Item> DAOFU_CHESTPLATE = ITEMS.register("daofu_chestplate",
            () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, new Item.Properties()));

    /** The ancient talisman that sets a forbidden-air ward. */
    public static final RegistryObject<Item> FORBIDDEN_AIR_TALISMAN = ITEMS.register("forbidden_air_talisman",
            () -> new ForbiddenAirTalismanItem(new Item.Properties()));
    /** The message talismans, drawn at the drawing table: 100 blocks, and a thousand. */
    public static final RegistryObject<Item> CHUANYIN_TALISMAN = ITEMS.register("chuanyin_talisman",
            () -> new MessageTalismanItem(new Item.Properties(), false));
    /**
     * Passes true where CHUANYIN_TALISMAN passes false; MessageTalismanItem returns that flag from
     * longRange and hands it to the client's message screen.
     */
    public static final RegistryObject<Item> QIANLI_CHUANXUN_TALISMAN = ITEMS.register("qianli_chuanxun_talisman",
            () -> new MessageTalismanItem(new Item.Properties(), true));
    /** The drawing table, and what it draws with: papers, inks and the message talismans' formulas. */
    public static final RegistryObject<Item> TALISMAN_DRAWING_TABLE = blockItem(ModBlocks.TALISMAN_DRAWING_TABLE);
    public static final RegistryObject<Item> SPIRIT_VEIN_CENTER = blockItem(ModBlocks.SPIRIT_VEIN_CENTER);
    /**
     * The last argument is 1 for the plain paper and ink and 2 for the spirit ones; PAPER or INK
     * sets the material's role.
     */
    public static final RegistryObject<Item> TALISMAN_PAPER = ITEMS.register("talisman_paper",
            () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.PAPER, 1));
    public static final RegistryObject<Item> SPIRIT_TALISMAN_PAPER = ITEMS.register("spirit_talisman_paper",
            () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.PAPER, 2));
    public static final RegistryObject<Item> CINNABAR_INK = ITEMS.register("cinnabar_ink",
            () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.INK, 1));
    public static final RegistryObject<Item> SPIRIT_CINNABAR_INK = ITEMS.register("spirit_cinnabar_ink",
            () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.INK, 2));
    /**
     * Each formula names its talisman by the talisman item's registry name without "_talisman".
     */
    public static final RegistryObject<Item> CHUANYIN_FORMULA = ITEMS.register("chuanyin_formula",
            () -> new TalismanFormulaItem(new Item.Properties().m_41487_(1), "chuanyin"));
    public static final RegistryObject<Item> QIANLI_CHUANXUN_FORMULA = ITEMS.register("qianli_chuanxun_formula",
            () -> new TalismanFormulaItem(new Item.Properties().m_41487_(1), "qianli_chuanxun"));
    /** A wanted cultivator's order; see NpcProfile.createWantedOrder. */
    public static final RegistryObject<Item> WANTED_ORDER = ITEMS.register("wanted_order",
            () -> new WantedOrderItem(new Item.Properties().m_41487_(1)));
    /** The outer systems, one for each type, under its id with "_system"; see OuterSystemItem. */
    public static final Map<OuterSystemType, RegistryObject<Item>> OUTER_SYSTEMS = outerSystems();
    /** The fortune artifacts and tribulation dolls, each forged straight from its slip. */
    public static final RegistryObject<Item> FORTUNE_MIRROR = fate("fortune_mirror", () -> new FortuneArtifactItem(
            new Item.Properties().m_41487_(1), true));
    /**
     * fate registers the "_yujian" slip before the item itself; the two mirrors pass true to
     * FortuneArtifactItem, the coin and lamp false.
     */
    public static final RegistryObject<Item> PRECISE_FORTUNE_MIRROR = fate("precise_fortune_mirror",
            () -> new FortuneArtifactItem(new Item.Properties().m_41487_(1), true));
    public static final RegistryObject<Item> FORTUNE_GUARD_COIN = fate("fortune_guard_coin",
            () -> new FortuneArtifactItem(new Item.Properties().m_41487_(1), false));
    public static final RegistryObject<Item> FORTUNE_LAMP = fate("fortune_lamp",
            () -> new FortuneArtifactItem(new Item.Properties().m_41487_(1), false));
    /**
     * Both dolls use TribulationDollItem with identical Properties; only the registry name sets
     * them apart here.
     */
    public static final RegistryObject<Item> TRIBULATION_DOLL = fate("tribulation_doll",
            () -> new TribulationDollItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> PURIFIED_TRIBULATION_DOLL = fate("purified_tribulation_doll",
            () -> new TribulationDollItem(new Item.Properties().m_41487_(1)));
    /** Breaks in its bearer's stead when no doll can; see TribulationDollItem. */
    public static final RegistryObject<Item> PROTECTIVE_JADE_PENDANT = ITEMS.register("protective_jade_pendant",
            () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> FIVE_MOUNTAINS_TALISMAN = ITEMS.register("five_mountains_talisman",
            () -> new UtilityTalismanItem(new Item.Properties()));
    /** Materials whose purity shows only when they are identified: a beast's blood, the crystals. */
    public static final RegistryObject<Item> HUO_XI_BLOOD = ITEMS.register("huo_xi_blood",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SPIRIT_STORAGE_CRYSTAL = ITEMS.register("spirit_storage_crystal",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> YUNWEN_SILVER_CRYSTAL = blockItem(ModBlocks.YUNWEN_SILVER_CRYSTAL);

    /** The higher weapons, each under its spec's id. */
    public static final Map<HigherWeaponSpec, RegistryObject<Item>> HIGHER_WEAPONS = higherWeapons();
    /**
     * These must follow HIGHER_WEAPONS: placed above it, they would run while the map is still
     * null. The other five higher weapons are reached only through the map.
     */
    public static final RegistryObject<Item> SEVEN_STAR_SWORD = HIGHER_WEAPONS.get(HigherWeaponSpec.SEVEN_STAR_SWORD);
    public static final RegistryObject<Item> WIND_FEATHER_FAN = HIGHER_WEAPONS.get(HigherWeaponSpec.WIND_FEATHER_FAN);
    /** The horsetail whisk, spun in its heavy attack. */
    public static final RegistryObject<Item> FUCHEN = ITEMS.register("fuchen",
            () -> new FuchenItem(new Item.Properties()));
    /*
     * The Qi Refining weapons forged over ordinary fire, the soul banner forged over spirit fire,
     * and the slips of their recipes, the fuchen's and the formation plate's.
     */
    static {
        // Each weapon is a SwordItem of Tiers.IRON with modifier 3, so 3 plus iron's bonus of 2
        // gives 5 damage, and −2.4 gives 4.0 − 2.4 = 1.6 swings a second. Its slip follows it, and
        // both RegistryObjects are dropped, so other code reaches them by id.
        for (String id : List.of("flying_sword", "jingtie_spear", "heavy_iron_bracer", "throwing_knife",
                "flying_needle", "tiegu_shan", "whip")) {
            ITEMS.register(id, () -> new SwordItem(Tiers.IRON, 3, -2.4F, new Item.Properties()));
            slip(id);
        }
        // FUCHEN is registered as a field above, so here it gets only its slip.
        ITEMS.register("shihunfan", () -> new Item(new Item.Properties().m_41487_(1)));
        slip("shihunfan");
        slip("fuchen");
        slip("zhenpan");
    }

    /**
     * Walks HigherWeaponSpec.values() in declaration order, registering each weapon under spec.id
     * and its slip under spec.id + "_yujian". Only the weapons go in the EnumMap; a slip is found
     * by id, for example HigherWeaponRecipes.item("seven_star_sword_yujian"). Each lambda captures
     * its own spec, so the seven suppliers build seven distinct weapons.
     */
    private static Map<HigherWeaponSpec, RegistryObject<Item>> higherWeapons() {
        Map<HigherWeaponSpec, RegistryObject<Item>> weapons = new EnumMap<>(HigherWeaponSpec.class);
        for (HigherWeaponSpec spec : HigherWeaponSpec.values()) {
            weapons.put(spec, ITEMS.register(spec.id, () -> new HigherWeaponItem(spec, new Item.Properties())));
            ITEMS.register(spec.id + "_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1), spec.id));
        }
        return weapons;
    }

    /**
     * Every OuterSystemType value gets an item named type.id() + "_system", so the map holds an
     * entry for each type, which OuterSystemItem.create relies on.
     */
    private static Map<OuterSystemType, RegistryObject<Item>> outerSystems() {
        Map<OuterSystemType, RegistryObject<Item>> systems = new EnumMap<>(OuterSystemType.class);
        for (OuterSystemType type : OuterSystemType.values()) {
            systems.put(type, ITEMS.register(type.id() + "_system",
                    () -> new OuterSystemItem(new Item.Properties().m_41487_(1), type)));
        }
        return systems;
    }

    private static RegistryObject<Item> garment(String id, String slot) {
        return ITEMS.register(id, () -> new CultivationGarmentItem(new Item.Properties().m_41503_(GARMENT_DURABILITY), slot));
    }

    /**
     * Returns only the item's RegistryObject. Since the slip takes the name id + "_yujian",
     * passing the same id to slip elsewhere would register one name twice, and DeferredRegister
     * refuses that.
     */
    private static RegistryObject<Item> fate(String id, Supplier<Item> item) {
        slip(id);
        return ITEMS.register(id, item);
    }

    /**
     * For example, slip("whip") adds "whip_yujian", a ForgingYujianItem told the recipe id "whip".
     */
    private static void slip(String recipeId) {
        ITEMS.register(recipeId + "_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1), recipeId));
    }

    private static RegistryObject<Item> flameSeed(String id, FlameKind kind) {
        return ITEMS.register(id, () -> new FlameSeedItem(new Item.Properties(), kind));
    }

    /**
     * The name is read from the block's id when this runs, but block.get() stays inside the
     * supplier, because the block object exists only once the block registry has been filled.
     */
    private static RegistryObject<Item> blockItem(RegistryObject<Block> block) {
        return ITEMS.register(block.getId().m_135815_(), () -> new BlockItem(block.get(), new Item.Properties()));
    }

    /**
     * Calling this static method first initializes the class, so every entry above is already in
     * ITEMS when it attaches; DeferredRegister takes no new entries after its registration event
     * has fired.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    /**
     * A scroll that teaches its spell to a player whose realm meets the spell's requirement. The
     * scroll itself is kept.
     */
    public static class SpellScrollItem extends Item {
        /**
         * Kept as given; it is normalized through ModSpells.normalizeId only on use, so spellId
         * returns the raw form.
         */
        private final String spellId;

        public SpellScrollItem(Item.Properties properties, String spellId) {
            super(properties);
            this.spellId = spellId;
        }

        public String spellId() {
            return spellId;
        }

        /**
         * No path shrinks the stack, so a scroll can be read any number of times.
         */
        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            // The normalized id serves both for the lookup and for what is stored, so the contains
            // check below matches however the id was spelt.
            String id = ModSpells.normalizeId(spellId);
            ModSpells.SpellDef spell = ModSpells.get(id);
            // An unknown id ends the use with m_19100_ on both sides, before any realm check.
            if (spell == null) {
                return InteractionResultHolder.m_19100_(stack);
            }
            // Learning happens only when level.f_46443_ is false and the player is a ServerPlayer;
            // otherwise control goes straight to the final return.
            if (!level.f_46443_ && player instanceof ServerPlayer server) {
                ModAttachments.CultivationData data = ModAttachments.getData(server);
                // A realm below the spell's requirement refuses the use and leaves the player's
                // data unchanged.
                if (!ModSpells.meetsRequirement(data.cultivationLevel(), spell)) {
                    return InteractionResultHolder.m_19100_(stack);
                }
                // A spell already known is not added again, and no sync is sent for it.
                if (!data.knownSpells().contains(id)) {
                    // The list is copied and the copy stored through withKnownSpells and setData,
                    // so the data changes only through setData; the sync afterwards carries the
                    // new spell to the player's client.
                    List<String> known = new ArrayList<>(data.knownSpells());
                    known.add(id);
                    ModAttachments.setData(server, data.withKnownSpells(known));
                    ServerEvents.syncPlayerData(server);
                }
            }
            // Reached on the client once the spell is found, and on the server when the spell was
            // just learnt or already known.
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
    }
}
