package com.example.immortal_cultivation_mod.alchemy;

import com.example.immortal_cultivation_mod.item.ForgingYujianItem;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Alchemy's entries: the herbs with their blocks and patch features, a pill and a forging slip
 * per formula, the legacy pills with their slips, the jade bottle with its slip and menu. Retired
 * ids are aliased: the old Qi pills and formulas to huiling's, the level-up pills to ashes.
 */
public final class AlchemyContent {
    private static final String MODID = "immortal_cultivation_mod";
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MODID);
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(ForgeRegistries.FEATURES, MODID);
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, MODID);

    public static final RegistryObject<Item> BOTTLE = ITEMS.register("jade_pill_bottle", JadeBottleItem::new);
    public static final RegistryObject<Item> BOTTLE_SLIP = ITEMS.register("jade_pill_bottle_yujian",
            () -> new ForgingYujianItem(new Item.Properties().m_41487_(1), "jade_pill_bottle"));
    /** The client builds the bottle's menu on the inventory slot the server sends. */
    public static final RegistryObject<MenuType<JadeBottleMenu>> BOTTLE_MENU = MENU_TYPES.register("jade_pill_bottle",
            () -> IForgeMenuType.create((id, inventory, buf) -> new JadeBottleMenu(id, inventory, buf.m_130242_())));

    /** Each herb's block, by herb id. */
    public static final Map<String, RegistryObject<Block>> PLANT_BLOCKS = new LinkedHashMap<>();
    /** Each herb's item, which plants its block. */
    public static final Map<String, RegistryObject<Item>> EXTRA_PLANTS = new LinkedHashMap<>();
    /** Each formula's forging slip, by formula id. */
    public static final Map<String, RegistryObject<Item>> FORMULAS = new LinkedHashMap<>();
    /** Each legacy pill's forging slip, by its key. */
    public static final Map<String, RegistryObject<Item>> LEGACY_FORMULAS = new LinkedHashMap<>();
    private static final Map<String, RegistryObject<Item>> PILLS = new LinkedHashMap<>();

    static {
        for (String herb : AlchemyChemistry.PLANTS.keySet().stream().sorted().toList()) {
            RegistryObject<Block> block = BLOCKS.register(herb, () -> new AlchemyHerbBlock(
                    BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_()));
            PLANT_BLOCKS.put(herb, block);
            EXTRA_PLANTS.put(herb, ITEMS.register(herb, () -> new BlockItem(block.get(), new Item.Properties())));
            FEATURES.register(herb, () -> new AlchemyHerbFeature(block));
        }
        for (AlchemyChemistry.Formula formula : AlchemyChemistry.FORMULAS) {
            FORMULAS.put(formula.id(), ITEMS.register(formula.id() + "_alchemy_formula", () -> new ForgingYujianItem(
                    new Item.Properties().m_41487_(1), AlchemyForgeRecipes.PILL_PREFIX + formula.id())));
            PILLS.put(formula.id(), ITEMS.register(formula.id() + "_pill", () -> new AlchemyPillItem(formula.id())));
        }
        for (String legacy : AlchemyForgeRecipes.LEGACY_REQUIRED.keySet()) {
            LEGACY_FORMULAS.put(legacy, ITEMS.register(legacy + "_formula", () -> new ForgingYujianItem(
                    new Item.Properties().m_41487_(1), AlchemyForgeRecipes.LEGACY_PREFIX + legacy)));
            ITEMS.register(legacy + "_pill", () -> new LegacyPillItem(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder().m_38760_(20).m_38767_())));
        }
        for (String rank : new String[] {"low", "middle", "high"}) {
            alias(rank + "_qi_recovery_pill", "huiling_pill");
            alias(rank + "_qi_alchemy_formula", "huiling_alchemy_formula");
        }
        alias("small_level_up", "ashes");
        alias("big_level_up", "ashes");
    }

    private AlchemyContent() {
    }

    private static void alias(String from, String to) {
        ITEMS.addAlias(new ResourceLocation(MODID, from), new ResourceLocation(MODID, to));
    }

    /** The pill item of a formula; null for an unknown formula. */
    public static Item pill(String formula) {
        RegistryObject<Item> pill = PILLS.get(formula);
        return pill == null ? null : pill.get();
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        BLOCKS.register(modBus);
        FEATURES.register(modBus);
        MENU_TYPES.register(modBus);
    }
}
