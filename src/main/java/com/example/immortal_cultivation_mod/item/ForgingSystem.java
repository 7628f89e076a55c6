package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.alchemy.AlchemyForgeRecipes;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.fate.FateCrafting;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Forging at a ding: the recipes the jade slips teach, the heat each fire reaches, and the purity
 * of what goes in.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class ForgingSystem {
    /** A ding holds at most this many material slots. */
    public static final int MAX_INGREDIENT_SLOTS = 20;
    private static final String PURITY_KEY = "immortal_cultivation_mod.purity";
    private static final String FORGING_KEY = "immortal_cultivation_mod.forging";
    private static final TagKey<Item> PURITY_MATERIALS = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("immortal_cultivation_mod", "purity_materials"));
    /** The recipe of a reforge from a weapon's shards; its own heat is only the fallback. */
    private static final String SHARD_REFORGE = "weapon_shard_reforge";
    private static Map<String, ForgingRecipe> recipes;

    private ForgingSystem() {
    }

    /**
     * What a slip teaches: the mold (for a direct recipe, what comes out), the heat it is forged
     * at, the materials, the spirit stones and the fire it was written for.
     */
    public record ForgingRecipe(String id, ItemLike moldItem, int averageTemp, Map<Item, Integer> required,
            boolean directOutput, int spiritStoneCount, String requiredFireType) {
        public ForgingRecipe {
            averageTemp = nativeHeat(id, averageTemp);
            required = Collections.unmodifiableMap(new LinkedHashMap<>(required));
            if (slotCount(required, spiritStoneCount) > MAX_INGREDIENT_SLOTS) {
                throw new IllegalArgumentException("Recipe " + id + " needs more than " + MAX_INGREDIENT_SLOTS + " slots");
            }
        }

        /** The material slots the recipe fills: each material in full stacks, then the stones. */
        public int ingredientSlotCount() {
            return slotCount(required, spiritStoneCount);
        }

        private static int slotCount(Map<Item, Integer> required, int spiritStones) {
            int slots = 0;
            for (Map.Entry<Item, Integer> entry : required.entrySet()) {
                int stack = Math.max(1, entry.getKey().m_41459_());
                slots += (entry.getValue() + stack - 1) / stack;
            }
            return slots + (spiritStones + 63) / 64;
        }
    }

    private static Map<String, ForgingRecipe> recipes() {
        if (recipes == null) {
            Map<String, ForgingRecipe> table = new LinkedHashMap<>();
            add(table, new ForgingRecipe("chi_jin_sanyang_ding", ModBlocks.CHI_JIN_SANYANG_DING.get(), 6500,
                    Map.of(com.example.immortal_cultivation_mod.item.ModItems.JINDAN_YAODAN.get(), 13,
                            ModBlocks.CHITONG_SUI.get().m_5456_(), 1), true, 64, "zhen_fire"));
            add(table, new ForgingRecipe("crimson_flame_seed", com.example.immortal_cultivation_mod.item.ModItems.CRIMSON_FLAME_SEED.get(), 2000,
                    Map.of(com.example.immortal_cultivation_mod.item.ModItems.CHI_LIN.get(), 1,
                            com.example.immortal_cultivation_mod.item.ModItems.HUO_XI_BLOOD.get(), 1), true, 8, "normal_fire"));
            add(table, new ForgingRecipe("dragon_flame_seed", com.example.immortal_cultivation_mod.item.ModItems.DRAGON_FLAME_SEED.get(), 8500,
                    Map.of(com.example.immortal_cultivation_mod.item.ModItems.YUANYING_YAODAN.get(), 1,
                            com.example.immortal_cultivation_mod.item.ModItems.YANJIAO_HORN.get(), 1), true, 64, "zhen_fire"));
            add(table, new ForgingRecipe("dao", com.example.immortal_cultivation_mod.item.ModItems.WEAPON_MOLD.get(), 3500,
                    Map.of(Items.f_42416_, 16, Items.f_42398_, 2), false, 16, "normal_fire"));
            mortal(table, "flying_sword", 3500, Map.of(Items.f_42416_, 12, Items.f_42417_, 2), 16);
            mortal(table, "jingtie_spear", 3500, Map.of(Items.f_42416_, 20, Items.f_42398_, 4), 16);
            mortal(table, "heavy_iron_bracer", 3500, Map.of(Items.f_42416_, 24, Items.f_42454_, 2), 16);
            mortal(table, "throwing_knife", 3500, Map.of(Items.f_42416_, 8, Items.f_42454_, 1), 8);
            mortal(table, "flying_needle", 3500, Map.of(Items.f_42416_, 4, Items.f_42417_, 1), 8);
            mortal(table, "tiegu_shan", 3500, Map.of(Items.f_42416_, 12, Items.f_42500_, 4), 16);
            mortal(table, "fuchen", 2200, Map.of(Items.f_42398_, 4, Items.f_42401_, 16, Items.f_42417_, 1), 16);
            mortal(table, "whip", 2400, Map.of(Items.f_42454_, 8, Items.f_42401_, 8), 16);
            add(table, new ForgingRecipe("shihunfan", com.example.immortal_cultivation_mod.item.ModItems.WEAPON_MOLD.get(), 3200,
                    Map.of(Items.f_42500_, 16, Items.f_42398_, 2, Items.f_42401_, 8), false, 32, "ling_fire"));
            add(table, new ForgingRecipe("zhenpan", ModItems.ZHENPAN.get(), 1800,
                    Map.of(Items.f_42417_, 4, Items.f_42416_, 4, Items.f_42415_, 1), true, 16, "normal_fire"));
            fate(table, "fortune_mirror", com.example.immortal_cultivation_mod.item.ModItems.FORTUNE_MIRROR.get(), 4800,
                    com.example.immortal_cultivation_mod.item.ModItems.KONGMING_STONE.get());
            fate(table, "precise_fortune_mirror", com.example.immortal_cultivation_mod.item.ModItems.PRECISE_FORTUNE_MIRROR.get(),
                    6400, com.example.immortal_cultivation_mod.item.ModItems.CHI_LIN.get());
            fate(table, "fortune_guard_coin", com.example.immortal_cultivation_mod.item.ModItems.FORTUNE_GUARD_COIN.get(), 5200,
                    com.example.immortal_cultivation_mod.item.ModItems.MINERAL_MARROW.get());
            fate(table, "fortune_lamp", com.example.immortal_cultivation_mod.item.ModItems.FORTUNE_LAMP.get(), 6000,
                    com.example.immortal_cultivation_mod.item.ModItems.EMBER_FEATHER.get());
            fate(table, "tribulation_doll", com.example.immortal_cultivation_mod.item.ModItems.TRIBULATION_DOLL.get(), 4200,
                    Items.f_42401_);
            fate(table, "purified_tribulation_doll",
                    com.example.immortal_cultivation_mod.item.ModItems.PURIFIED_TRIBULATION_DOLL.get(), 5200,
                    com.example.immortal_cultivation_mod.item.ModItems.WIND_FEATHER.get());
            add(table, new ForgingRecipe(SHARD_REFORGE, com.example.immortal_cultivation_mod.item.ModItems.WEAPON_SHARD.get(), 3500,
                    Map.of(), false, WeaponShardSystem.REFORGE_STONES, "normal_fire"));
            for (HigherWeaponSpec spec : HigherWeaponSpec.values()) {
                add(table, higherWeaponRecipe(spec));
            }
            AlchemyForgeRecipes.recipes().forEach(recipe -> add(table, recipe));
            recipes = table;
        }
        return recipes;
    }

    /** A higher weapon's heat is its own whatever a recipe says: 6500 for the seven-star sword, 4500 for the rest. */
    private static int nativeHeat(String id, int heat) {
        for (HigherWeaponSpec spec : HigherWeaponSpec.values()) {
            if (spec.id.equals(id)) return spec == HigherWeaponSpec.SEVEN_STAR_SWORD ? 6500 : 4500;
        }
        return heat;
    }

    /**
     * A higher weapon is forged in true fire from its realm's core: Golden Core weapons also take
     * the beast parts of their realm and fill the bronze ding's fifteen slots.
     */
    private static ForgingRecipe higherWeaponRecipe(HigherWeaponSpec spec) {
        Map<Item, Integer> required = new LinkedHashMap<>();
        if (spec.realm == 3) {
            required.put(com.example.immortal_cultivation_mod.item.ModItems.JINDAN_YAODAN.get(), 9);
            required.put(com.example.immortal_cultivation_mod.item.ModItems.FLAME_RADIANCE_BONE.get(), 4);
            required.put(com.example.immortal_cultivation_mod.item.ModItems.IRON_SCALE_PLATE.get(), 6);
            required.put(Items.f_42416_, 32);
            required.put(Items.f_42417_, 16);
            return new ForgingRecipe(spec.id, com.example.immortal_cultivation_mod.item.ModItems.SWORD_MOLD.get(), 0,
                    required, false, 128, "zhen_fire");
        }
        required.put(com.example.immortal_cultivation_mod.item.ModItems.ZHUJI_YAODAN.get(), 6);
        required.put(Items.f_42416_, 48);
        required.put(Items.f_42417_, 8);
        required.put(Items.f_42415_, 2);
        return new ForgingRecipe(spec.id, com.example.immortal_cultivation_mod.item.ModItems.SWORD_MOLD.get(), 0,
                required, false, 64, "zhen_fire");
    }

    /** A Qi Refining weapon, cast in a weapon mold over ordinary fire. */
    private static void mortal(Map<String, ForgingRecipe> table, String id, int heat, Map<Item, Integer> required,
            int spiritStones) {
        add(table, new ForgingRecipe(id, com.example.immortal_cultivation_mod.item.ModItems.WEAPON_MOLD.get(), heat,
                required, false, spiritStones, "normal_fire"));
    }

    /**
     * A fortune artifact or tribulation doll, forged straight from its slip in true fire: ten
     * Foundation demon cores, the silver crystal, gold, diamonds and its own material fill the
     * bronze ding's fifteen slots with the spirit stones.
     */
    private static void fate(Map<String, ForgingRecipe> table, String id, Item result, int heat, Item own) {
        Map<Item, Integer> required = new LinkedHashMap<>();
        required.put(com.example.immortal_cultivation_mod.item.ModItems.ZHUJI_YAODAN.get(), 10);
        required.put(com.example.immortal_cultivation_mod.item.ModItems.YUNWEN_SILVER_CRYSTAL.get(), 16);
        required.put(Items.f_42417_, 32);
        required.put(Items.f_42415_, 4);
        required.put(own, 16);
        add(table, new ForgingRecipe(id, result, heat, required, true, 64, "zhen_fire"));
    }

    private static void add(Map<String, ForgingRecipe> table, ForgingRecipe recipe) {
        table.put(recipe.id(), recipe);
    }

    public static ForgingRecipe recipeById(String id) {
        return recipes().get(id);
    }

    /** The recipe a slip teaches; null for anything else. */
    public static ForgingRecipe recipe(ItemStack slip) {
        return slip.m_41720_() instanceof ForgingYujianItem yujian ? recipeById(yujian.recipeId()) : null;
    }

    /** What a recipe makes in the end: the mold itself for a direct recipe, else the weapon its mold is tempered into. */
    public static Item resultItem(ForgingRecipe recipe) {
        return recipe.directOutput() ? recipe.moldItem().m_5456_() : HigherWeaponRecipes.item(recipe.id());
    }

    /** A mold of the recipe, forged at this average heat in this fire, aiming at the recipe's heat. */
    public static ItemStack createMold(ForgingRecipe recipe, List<ItemStack> inputs, double averageTemp, String fireId) {
        return createMold(recipe, inputs, averageTemp, fireId, targetTemperature(recipe, inputs), RandomSource.m_216327_());
    }

    /**
     * What a finished batch gives: the mold of a weapon, or the finished thing of a direct recipe,
     * with its forging record: the recipe, the heat aimed at, the average heat, the fire and the
     * quality, 100 when the heat was right and less the further it was off (Earth flame adds 5,
     * Heavenly flame 25 up to its ceiling of 125), and the stats of the special flame it was forged
     * over. Weapon shards forged in with it leave their rank and layers in the record for the
     * weapon. A formula's batch is brewed from its herbs; spoiled, it gives its ashes without a
     * record.
     */
    public static ItemStack createMold(ForgingRecipe recipe, List<ItemStack> inputs, double averageTemp, String fireId,
            int targetTemp, RandomSource random) {
        ItemStack result = AlchemyForgeRecipes.isPill(recipe.id()) ? AlchemyForgeRecipes.brew(recipe, inputs)
                : new ItemStack(recipe.moldItem());
        if (result.m_150930_(com.example.immortal_cultivation_mod.item.ModItems.ASHES.get())) return result;
        CompoundTag forging = new CompoundTag();
        forging.m_128359_("recipe", recipe.id());
        forging.m_128405_("target_temp", targetTemp);
        forging.m_128347_("average_temp", averageTemp);
        forging.m_128359_("fire", fireId);
        int quality = (int) Math.max(0L,
                100L - Math.round(100.0D * Math.abs(averageTemp - targetTemp) / Math.max(1, targetTemp)));
        if (FlameKind.EARTH.id().equals(fireId)) quality += 5;
        if (FlameKind.HEAVENLY.id().equals(fireId)) quality += 25;
        quality = Math.min(qualityCeiling(fireId), quality);
        forging.m_128405_("quality", quality);
        if (quality > 100) forging.m_128405_("flame_heavenly_quality_percent", quality - 100);
        addFlameStats(forging, recipe, fireId, random);
        List<ItemStack> shards = inputs.stream().filter(WeaponShardSystem::populated).toList();
        if (!recipe.directOutput() && !shards.isEmpty() && WeaponShardSystem.validAdditives(shards)) {
            forging.m_128405_("shard_tier", Math.min(WeaponRestrictionSystem.MAX_TIER, shards.size()));
            forging.m_128365_("shard_layers", WeaponShardSystem.layers(shards));
        }
        setForgingData(result, forging);
        return result;
    }

    /**
     * The stats a special flame leaves in the record: Crimson durability, Fire and Qi; Solar
     * sharpness and armor penetration on a metal body; Nether spirit and Thought damage; Thunder
     * tribulation resistance, and half the time lightning damage; Dragon Qi, Fire, fire affinity
     * and Qi burning.
     */
    private static void addFlameStats(CompoundTag forging, ForgingRecipe recipe, String fireId, RandomSource random) {
        FlameKind kind = FlameKind.fromId(fireId);
        if (!kind.id().equals(fireId)) return;
        switch (kind) {
            case CRIMSON -> {
                forging.m_128405_("flame_durability_percent", 5);
                forging.m_128405_("fire_storage", 1);
                forging.m_128405_("qi_damage_percent", 10);
            }
            case SOLAR -> {
                if (solarFlameCompatible(recipe)) {
                    forging.m_128405_("flame_sharpness_percent", 5);
                    forging.m_128405_("armor_pen_percent", 10);
                }
            }
            case NETHER -> {
                forging.m_128405_("flame_spirit_damage_percent", 10);
                forging.m_128405_("flame_thought_damage", 2);
            }
            case THUNDER -> {
                forging.m_128405_("tribulation_resistance_percent", 15);
                if (random.m_188503_(2) == 0) forging.m_128405_("flame_lightning_damage_percent", 5);
            }
            case DRAGON -> {
                forging.m_128405_("qi_damage_percent", 20);
                forging.m_128405_("fire_storage", 3);
                forging.m_128405_("flame_fire_affinity_percent", 35);
                forging.m_128405_("flame_qi_burn_chance_percent", 25);
            }
            default -> {
            }
        }
    }

    /** The highest quality a forge in this fire reaches: 125 in Heavenly flame, else 100. */
    public static int qualityCeiling(String fireId) {
        return FlameKind.HEAVENLY.id().equals(fireId) ? 125 : 100;
    }

    /** Whether the recipe's heat lies beyond every fire but the Heavenly flame. */
    public static boolean requiresHeavenlyFire(ForgingRecipe recipe, List<ItemStack> inputs) {
        return targetTemperature(recipe, inputs) > Math.max(maxTemperature("zhen_fire"), FlameKind.DRAGON.maxTemperature());
    }

    /** Whether the weapon's body, its most plentiful material, is metal: the Solar flame sharpens only that. */
    public static boolean solarFlameCompatible(ForgingRecipe recipe) {
        return primaryMaterial(recipe).endsWith("_ingot");
    }

    /** Whether the recipe's body is wood or plant fibre, which the Wood flame spares on a failed batch. */
    public static boolean woodFlameCompatible(ForgingRecipe recipe) {
        String material = primaryMaterial(recipe);
        return material.equals("stick") || material.equals("string") || material.contains("lingmu") || material.endsWith("_log");
    }

    private static String primaryMaterial(ForgingRecipe recipe) {
        Item primary = null;
        for (Map.Entry<Item, Integer> entry : recipe.required().entrySet()) {
            if (primary == null || entry.getValue() > recipe.required().get(primary)) primary = entry.getKey();
        }
        ResourceLocation id = primary == null ? null : ForgeRegistries.ITEMS.getKey(primary);
        return id == null ? "" : id.m_135815_();
    }

    /** How much of a material a failed batch of the recipe gives back: a quarter, rounded up, over the Wood flame; no stones. */
    public static int woodFlameSalvageCount(ForgingRecipe recipe, String fireId, ItemStack material) {
        return FlameKind.WOOD.id().equals(fireId) && woodFlameCompatible(recipe) && !isRecipeSpiritStone(material)
                ? (material.m_41613_() + 3) / 4 : 0;
    }

    /** Whether the stack is the spirit stones that feed a batch. */
    public static boolean isRecipeSpiritStone(ItemStack stack) {
        return ModItems.isSpiritStone(stack.m_41720_());
    }

    /** A stat the forging flame left in the stack's record; 0 without one. */
    public static int forgedStat(ItemStack stack, String stat) {
        return forgingData(stack).m_128451_(stat);
    }

    /**
     * Gives a forged weapon its flame's extra durability (Crimson's percent and Heavenly quality
     * past 100) over its item's own; again on the same stack it changes nothing, and durability
     * raised past it otherwise is kept.
     */
    public static void applyForgedDurability(ItemStack stack) {
        int bonus = forgedStat(stack, "flame_durability_percent") + forgedStat(stack, "flame_heavenly_quality_percent");
        if (bonus <= 0 || stack.m_41720_().m_41462_() <= 0) return;
        int forged = (int) Math.ceil(stack.m_41720_().m_41462_() * (100.0D + bonus) / 100.0D);
        Integer current = StackData.get(stack, DataComponents.MAX_DAMAGE);
        if (current == null || current < forged) StackData.set(stack, DataComponents.MAX_DAMAGE, forged);
    }

    /** The damage of a weapon's injected Qi, raised by its forged Qi percent and Heavenly quality. */
    public static float adjustInjectedQiDamage(ItemStack stack, float damage) {
        return damage * (100 + forgedStat(stack, "qi_damage_percent") + forgedStat(stack, "flame_heavenly_quality_percent")) / 100.0F;
    }

    /**
     * A weapon's hit on the target with its forged stats: sharpness, spirit and lightning damage
     * and Heavenly quality in percent; armor penetration gives back that share of what the target's
     * armor would take; fire affinity adds its percent against a burning target that fire can hurt.
     */
    public static float adjustWeaponDamage(ItemStack stack, LivingEntity target, float damage) {
        CompoundTag stats = forgingData(stack);
        float result = damage * (100 + stats.m_128451_("flame_sharpness_percent") + stats.m_128451_("flame_spirit_damage_percent")
                + stats.m_128451_("flame_lightning_damage_percent") + stats.m_128451_("flame_heavenly_quality_percent")) / 100.0F;
        double armor = Math.min(20.0D, target.m_21133_(Attributes.f_22284_));
        result *= (float) (1.0D + armor / 25.0D * stats.m_128451_("armor_pen_percent") / 100.0D);
        if (target.m_6060_() && !target.m_5825_()) result *= 1.0F + stats.m_128451_("flame_fire_affinity_percent") / 100.0F;
        return result;
    }

    /** What a forged weapon's hit does besides damage: its stored Fire sets the target burning, Nether flame wounds a player's Thoughts. */
    public static void applyWeaponHitEffects(ItemStack stack, LivingEntity target) {
        int fire = forgedStat(stack, "fire_storage");
        if (fire > 0 && !target.m_5825_()) GameApi.igniteForSeconds(target, 2.0F * fire);
        int thought = forgedStat(stack, "flame_thought_damage");
        if (thought > 0 && target instanceof ServerPlayer player) ServerEvents.adjustThoughts(player, -thought);
    }

    /** What only a hit whose damage was taken does: the Dragon flame's chance of the stronger Qi burn. */
    public static void applyAcceptedWeaponHitEffects(ItemStack stack, LivingEntity target) {
        int chance = forgedStat(stack, "flame_qi_burn_chance_percent");
        if (chance > 0 && target.m_217043_().m_188503_(100) < chance) {
            target.m_7292_(new MobEffectInstance(ModEffects.QI_FIRE_BURN.get(), 100, 1));
        }
    }

    /**
     * The weapon a mold is tempered into, keeping the mold's forging record and taking the rank and
     * layers of the shards forged into it; anything else is returned as it is.
     */
    public static ItemStack temper(ItemStack mold) {
        CompoundTag forging = forgingData(mold);
        Item weapon = HigherWeaponRecipes.item(forging.m_128461_("recipe"));
        if (!isMold(mold) || weapon == Items.f_41852_) {
            return mold.m_41777_();
        }
        ItemStack result = new ItemStack(weapon);
        setForgingData(result, forging);
        if (forging.m_128441_("shard_layers")) {
            WeaponRestrictionSystem.retainShardLayers(result, forging.m_128469_("shard_layers"));
            WeaponRestrictionSystem.setTier(result, forging.m_128451_("shard_tier"));
        }
        applyForgedDurability(result);
        return result;
    }

    /** A forged mold is tempered into its weapon when its holder uses it. */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        ItemStack held = event.getEntity().m_21120_(event.getHand());
        if (!event.getEntity().m_9236_().f_46443_ && isMold(held)) {
            ItemStack weapon = temper(held);
            if (weapon != held && !isMold(weapon)) {
                event.getEntity().m_21008_(event.getHand(), weapon);
            }
        }
    }

    /** What a batch of the recipe takes: its materials, spirit stones and, for a weapon, shards. */
    public static boolean isIngredientForRecipe(ForgingRecipe recipe, ItemStack stack) {
        return recipe.required().containsKey(stack.m_41720_()) || ModItems.isSpiritStone(stack.m_41720_())
                || !recipe.directOutput() && WeaponShardSystem.populated(stack);
    }

    /** A weapon tempered from a forged mold. */
    public static boolean isForgedWeapon(ItemStack stack) {
        return !isMold(stack) && forgingData(stack).m_128441_("recipe");
    }

    /** The fire a forged stack was made in; empty for anything else. */
    public static String fire(ItemStack stack) {
        return forgingData(stack).m_128461_("fire");
    }

    private static boolean isMold(ItemStack stack) {
        return stack.m_150930_(com.example.immortal_cultivation_mod.item.ModItems.SWORD_MOLD.get())
                || stack.m_150930_(com.example.immortal_cultivation_mod.item.ModItems.WEAPON_MOLD.get());
    }

    private static CompoundTag forgingData(ItemStack stack) {
        CustomData data = StackData.get(stack, DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag().m_128469_(FORGING_KEY);
    }

    private static void setForgingData(ItemStack stack, CompoundTag forging) {
        CustomData data = StackData.get(stack, DataComponents.CUSTOM_DATA);
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        tag.m_128365_(FORGING_KEY, forging);
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * The heat a batch of these inputs aims at: the recipe's, but for a reforge the heat of the
     * recipe that makes the weapon saved in its shards, the reforge's own when that weapon is
     * missing or unknown.
     */
    public static int targetTemperature(ForgingRecipe recipe, List<ItemStack> inputs) {
        if (!SHARD_REFORGE.equals(recipe.id())) return recipe.averageTemp();
        ItemStack shard = inputs.stream().filter(WeaponShardSystem::populated).findFirst().orElse(ItemStack.f_41583_);
        ResourceLocation id = ResourceLocation.m_135820_(WeaponShardSystem.data(shard).m_128469_("weapon").m_128461_("id"));
        Item weapon = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        for (ForgingRecipe own : recipes().values()) {
            if (weapon != null && weapon != Items.f_41852_ && resultItem(own) == weapon) return own.averageTemp();
        }
        return recipe.averageTemp();
    }

    /**
     * The chance in percent that a batch of these inputs succeeds: the average purity of its
     * materials, leaving out the spirit stones that feed it; 0 without materials.
     */
    public static double forgingSuccessChancePercent(List<ItemStack> inputs) {
        int purity = 0;
        int materials = 0;
        for (ItemStack input : inputs) {
            if (!input.m_41619_() && !ModItems.isSpiritStone(input.m_41720_())) {
                purity += purity(input);
                materials++;
            }
        }
        return materials == 0 ? 0.0D : (double) purity / materials;
    }

    /** The highest heat a fire reaches: a flame's own, 4000 for spirit fire, 10000 for true fire. */
    public static int maxTemperature(String fireId) {
        return switch (fireId) {
            case "ling_fire" -> 4000;
            case "zhen_fire" -> 10000;
            default -> FlameKind.fromId(fireId).id().equals(fireId) ? FlameKind.fromId(fireId).maxTemperature() : 0;
        };
    }

    /** Whether the fire reaches the recipe's heat. */
    public static boolean canUseFire(ForgingRecipe recipe, String fireId) {
        return canUseFire(recipe, fireId, List.of());
    }

    public static boolean canUseFire(ForgingRecipe recipe, String fireId, List<ItemStack> inputs) {
        return recipe != null && fireId != null && maxTemperature(fireId) >= targetTemperature(recipe, inputs);
    }

    /**
     * Whether the inputs hold every material in its count and the spirit stones; a formula's herbs
     * must also match it, none far past its count.
     */
    public static boolean hasRequiredMaterials(ForgingRecipe recipe, List<ItemStack> inputs) {
        if (AlchemyForgeRecipes.isPill(recipe.id()) && !AlchemyForgeRecipes.matches(recipe, inputs)) return false;
        for (Map.Entry<Item, Integer> entry : recipe.required().entrySet()) {
            if (count(inputs, entry.getKey()) < entry.getValue()) return false;
        }
        int stones = 0;
        for (ItemStack stack : inputs) {
            if (ModItems.isSpiritStone(stack.m_41720_())) stones += stack.m_41613_();
        }
        return stones >= recipe.spiritStoneCount();
    }

    /** Whether a material goes into a ding slot as a full stack; what cannot stack takes a slot each. */
    public static boolean canStackInForgingRecipe(ItemStack stack) {
        return stack.m_41741_() > 1;
    }

    private static int count(List<ItemStack> inputs, Item item) {
        int count = 0;
        for (ItemStack stack : inputs) {
            if (stack.m_150930_(item)) count += stack.m_41613_();
        }
        return count;
    }

    /** A material's purity, 0 to 100; 0 until it is determined. */
    public static int purity(ItemStack stack) {
        CustomData data = StackData.get(stack, DataComponents.CUSTOM_DATA);
        return data == null ? 0 : data.copyTag().m_128451_(PURITY_KEY);
    }

    public static boolean hasDeterminedPurity(ItemStack stack) {
        CustomData data = StackData.get(stack, DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().m_128441_(PURITY_KEY);
    }

    /** Whether a material carries a purity, to be revealed when it is first identified. */
    public static boolean isPurityMaterial(ItemStack stack) {
        return stack.m_204117_(PURITY_MATERIALS);
    }

    /**
     * Gives a material a purity from 1 to 100 the first time it is identified, from its seed so a
     * stack's purity is stable, with the purity bonus its killer's Luck left on it (FateCrafting),
     * which is used up.
     */
    public static void ensurePurity(ItemStack stack, long seed) {
        if (stack.m_41619_() || hasDeterminedPurity(stack)) return;
        CustomData data = StackData.get(stack, DataComponents.CUSTOM_DATA);
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        int base = 1 + (int) Math.floorMod(seed * 31L + 17L, 100L);
        tag.m_128405_(PURITY_KEY, GameApi.clamp(base + tag.m_128451_(FateCrafting.PENDING), 1, 100));
        tag.m_128473_(FateCrafting.PENDING);
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
