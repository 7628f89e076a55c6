// Stand-in for JEI, a library of the host: does only what lets this project's code run.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

/** The type a category shows and its recipes are registered under, named by its id. */
public final class RecipeType<T> {
    private final ResourceLocation uid;

    private RecipeType(ResourceLocation uid) {
        this.uid = uid;
    }

    public static <T> RecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) {
        return new RecipeType<>(new ResourceLocation(namespace, path));
    }

    public ResourceLocation getUid() {
        return uid;
    }
}
