// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.item.crafting;

/** A kind of recipe. */
public final class RecipeType<T extends Recipe<?>> {
    /** CRAFTING */
    public static final RecipeType<CraftingRecipe> f_44107_ = new RecipeType<>();

    private RecipeType() {
    }
}
