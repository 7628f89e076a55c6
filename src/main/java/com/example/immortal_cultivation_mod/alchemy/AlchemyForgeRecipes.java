package com.example.immortal_cultivation_mod.alchemy;

import com.example.immortal_cultivation_mod.item.ForgingSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The ding's alchemy: a formula's slip forges its herbs, any extras among them, into a brewed
 * batch of pills; a legacy slip forges one of its old pills; the bottle's slip forges the jade
 * bottle. All at 1200 over ordinary fire.
 */
public final class AlchemyForgeRecipes {
    /** The id prefix of a formula's recipe; the formula's id follows it. */
    public static final String PILL_PREFIX = "alchemy/";
    public static final String LEGACY_PREFIX = "legacy_alchemy/";
    /** The herbs of each legacy pill, by its key: the fasting pill (bigu) of old. */
    public static final Map<String, Map<String, Integer>> LEGACY_REQUIRED =
            Map.of("bigu", Map.of("qingling_grass", 2, "ninglu_zhi", 1));
    private static final int HEAT = 1200;

    private AlchemyForgeRecipes() {
    }

    /** Whether the recipe brews a formula's pills. */
    public static boolean isPill(String recipeId) {
        return recipeId.startsWith(PILL_PREFIX);
    }

    /** The recipes for ForgingSystem's table. */
    public static List<ForgingSystem.ForgingRecipe> recipes() {
        List<ForgingSystem.ForgingRecipe> recipes = new ArrayList<>();
        for (AlchemyChemistry.Formula formula : AlchemyChemistry.FORMULAS) {
            recipes.add(new ForgingSystem.ForgingRecipe(PILL_PREFIX + formula.id(), AlchemyContent.pill(formula.id()),
                    HEAT, herbs(formula.required()), true, 8, "normal_fire"));
        }
        LEGACY_REQUIRED.forEach((key, herbs) -> recipes.add(new ForgingSystem.ForgingRecipe(LEGACY_PREFIX + key,
                BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("immortal_cultivation_mod", key + "_pill")),
                HEAT, herbs(herbs), true, 8, "normal_fire")));
        recipes.add(new ForgingSystem.ForgingRecipe("jade_pill_bottle", AlchemyContent.BOTTLE.get(), HEAT,
                Map.of(Items.f_42616_, 4), true, 16, "normal_fire"));
        return recipes;
    }

    private static Map<Item, Integer> herbs(Map<String, Integer> names) {
        Map<Item, Integer> items = new LinkedHashMap<>();
        names.forEach((name, count) -> items.put(AlchemyContent.EXTRA_PLANTS.get(name).get(), count));
        return items;
    }

    /** Whether the herbs among the inputs make the formula of the recipe; see AlchemyChemistry.matches. */
    public static boolean matches(ForgingSystem.ForgingRecipe recipe, List<ItemStack> inputs) {
        return AlchemyChemistry.matches(formula(recipe), herbs(inputs));
    }

    /** A formula recipe's batch brewed from the herbs among the inputs: its pills, or its ashes. */
    public static ItemStack brew(ForgingSystem.ForgingRecipe recipe, List<ItemStack> inputs) {
        return PillData.create(AlchemyChemistry.brew(formula(recipe), herbs(inputs)));
    }

    private static AlchemyChemistry.Formula formula(ForgingSystem.ForgingRecipe recipe) {
        return AlchemyChemistry.formula(recipe.id().substring(PILL_PREFIX.length()));
    }

    private static Map<String, Integer> herbs(List<ItemStack> inputs) {
        Map<String, Integer> herbs = new HashMap<>();
        for (ItemStack input : inputs) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(input.m_41720_());
            if (id != null && id.m_135827_().equals("immortal_cultivation_mod")
                    && AlchemyChemistry.PLANTS.containsKey(id.m_135815_())) {
                herbs.merge(id.m_135815_(), input.m_41613_(), Integer::sum);
            }
        }
        return herbs;
    }
}
