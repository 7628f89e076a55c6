// Stand-in for JEI, a library of the host: does only what lets this project's code run.
package mezz.jei.api;

import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.resources.ResourceLocation;

/** A mod's plugin: JEI calls its registrations, all plugins' categories first, then recipes, then catalysts. */
public interface IModPlugin {
    ResourceLocation getPluginUid();

    void registerCategories(IRecipeCategoryRegistration registration);

    void registerRecipes(IRecipeRegistration registration);

    void registerRecipeCatalysts(IRecipeCatalystRegistration registration);
}
