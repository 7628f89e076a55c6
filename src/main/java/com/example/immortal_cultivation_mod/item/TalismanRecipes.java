package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The talismans the drawing table draws. A player's craft tier grows with the "craft_talisman"
 * proficiency drawing earns (one tier per 100); a recipe is mastered after MASTERY_SUCCESSES
 * drawings, and a mastered one may be drawn at once.
 */
public final class TalismanRecipes {
    public static final int MASTERY_SUCCESSES = 10;
    private static final List<Def> RECIPES = List.of(
            new Def("chuanyin", 1, 20, 1, 1, 1, ModItems.CHUANYIN_TALISMAN),
            new Def("qianli_chuanxun", 2, 60, 2, 2, 2, ModItems.QIANLI_CHUANXUN_TALISMAN));

    private TalismanRecipes() {
    }

    /**
     * A recipe: the craft tier it needs, its Qi cost, the least paper and ink tiers it takes and its
     * strength tier, which sets how accurate the drawing must be.
     */
    public record Def(String id, int masterTier, int qiCost, int minPaperTier, int minInkTier, int strengthTier,
            Supplier<Item> item) {
        /** A new stack of the talisman it draws. */
        public ItemStack result() {
            return new ItemStack(item.get());
        }
    }

    /** The recipe, null for an unknown id. */
    public static Def byId(String id) {
        return RECIPES.stream().filter(recipe -> recipe.id().equals(id)).findFirst().orElse(null);
    }

    public static boolean acceptsPaper(Def recipe, ItemStack stack) {
        return accepts(stack, TalismanMaterialItem.Kind.PAPER, recipe.minPaperTier());
    }

    public static boolean acceptsInk(Def recipe, ItemStack stack) {
        return accepts(stack, TalismanMaterialItem.Kind.INK, recipe.minInkTier());
    }

    private static boolean accepts(ItemStack stack, TalismanMaterialItem.Kind kind, int minimumTier) {
        return stack.m_41720_() instanceof TalismanMaterialItem material && material.kind() == kind
                && TalismanMaterialItem.tier(stack) >= minimumTier;
    }

    /** The player's talisman craft tier: 1, and one more per 100 proficiency. */
    public static int masterTier(ModAttachments.CultivationData data) {
        return 1 + data.methodProficiency().getOrDefault("craft_talisman", 0) / 100;
    }

    public static boolean isMastered(ModAttachments.CultivationData data, String recipeId) {
        Def recipe = byId(recipeId);
        return recipe != null && successCount(data, recipeId) >= masterySuccesses(recipe);
    }

    /** How often the player has drawn the recipe. */
    public static int successCount(ModAttachments.CultivationData data, String recipeId) {
        return data.methodProficiency().getOrDefault(successKey(recipeId), 0);
    }

    public static int masterySuccesses(Def recipe) {
        return MASTERY_SUCCESSES;
    }

    /** The proficiency entry counting a recipe's drawings. */
    public static String successKey(String recipeId) {
        return "talisman_success:" + recipeId;
    }
}
