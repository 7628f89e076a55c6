// Stand-in for JEI, a library of the host: does only what lets this project's code run.
package mezz.jei.api.registration;

import java.util.List;

import mezz.jei.api.recipe.RecipeType;

/** Where plugins add the recipes of a type, one page each. */
public interface IRecipeRegistration {
    <T> void addRecipes(RecipeType<T> type, List<T> recipes);
}
