// Stand-in for JEI, a library of the host: does only what lets this project's code run.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;
import net.minecraft.world.level.ItemLike;

/** Where plugins name the blocks and items a type's recipes are made in. */
public interface IRecipeCatalystRegistration {
    void addRecipeCatalysts(RecipeType<?> type, ItemLike... catalysts);
}
