/*
 * Puts the mod's forging recipes into JEI. JEI calls in at load time for the category, the recipes
 * and the catalysts. The recipe list comes from scanning the item registry for this mod's
 * ForgingYujianItem jade slips, looking up each slip's ForgingSystem recipe and packing slip,
 * recipe and display result into a ForgingJeiRecipe. The shared FORGING type links those recipes
 * to ForgingRecipeCategory, which lays them out.
 */
package com.example.immortal_cultivation_mod.compat.jei;

import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.AlchemyForgeRecipes;
import com.example.immortal_cultivation_mod.alchemy.PillData;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ForgingYujianItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

@JeiPlugin
public final class ForgingJeiPlugin implements IModPlugin {
    /**
     * ForgingRecipeCategory returns this same constant from getRecipeType, so recipes added under
     * it are drawn by that category.
     */
    public static final RecipeType<ForgingJeiRecipe> FORGING = RecipeType.create(
            "immortal_cultivation_mod",
            "forging",
            ForgingJeiRecipe.class);

    private static final ResourceLocation PLUGIN_ID = new ResourceLocation("immortal_cultivation_mod", "forging_jei");

    @Override
    public ResourceLocation getPluginUid() {
        return PLUGIN_ID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(new ForgingRecipeCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        registration.addRecipes(FORGING, collectRecipes());
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Looking up any of these three blocks in JEI lists every forging recipe.
        registration.addRecipeCatalysts(
                FORGING,
                ModBlocks.CU_TIE_XIAODING.get(),
                ModBlocks.QINGTONG_YINHUO_DING.get(),
                ModBlocks.CHI_JIN_SANYANG_DING.get());
    }

    /**
     * Entries are sorted by id string so their order does not follow registry iteration order, and
     * List.copyOf hands JEI an unmodifiable list.
     */
    private static List<ForgingJeiRecipe> collectRecipes() {
        List<ForgingJeiRecipe> recipes = new ArrayList<>();
        for (Item item : BuiltInRegistries.f_257033_) {
            ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(item);
            // Only ForgingYujianItem instances whose id namespace is the mod's own are turned into
            // entries.
            if (!itemId.m_135827_().equals("immortal_cultivation_mod") || !(item instanceof ForgingYujianItem)) {
                continue;
            }
            ItemStack jadeSlip = new ItemStack(item);
            ForgingSystem.ForgingRecipe forgingRecipe = ForgingSystem.recipe(jadeSlip);
            // A slip with no forging recipe gets no JEI entry.
            if (forgingRecipe == null) {
                continue;
            }
            ItemLike resultItem = ForgingSystem.resultItem(forgingRecipe);
            // A recipe whose result resolves to this Items constant is also left out, so no entry
            // shows it as output.
            if (resultItem.m_5456_() == Items.f_41852_) {
                continue;
            }
            // A forging id "abc" becomes immortal_cultivation_mod:forging/abc, which the category
            // also returns from getRegistryName.
            ResourceLocation recipeId = new ResourceLocation(
                    "immortal_cultivation_mod",
                    "forging/" + forgingRecipe.id());
            recipes.add(new ForgingJeiRecipe(
                    recipeId,
                    jadeSlip,
                    forgingRecipe,
                    AlchemyForgeRecipes.isPill(forgingRecipe.id())
                            ? PillData.create(AlchemyChemistry.brew(
                            AlchemyChemistry.formula(forgingRecipe.id().substring(8)),
                            AlchemyChemistry.formula(forgingRecipe.id().substring(8)).required()))
                            : new ItemStack(resultItem)));
        }
        recipes.sort(Comparator.comparing(recipe -> recipe.id().toString()));
        return List.copyOf(recipes);
    }
}
