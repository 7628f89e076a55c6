// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.item.crafting;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The recipes the data packs give; the stand-in loads none. */
public class RecipeManager {
    public Optional<Object> byKey(ResourceLocation id) {
        return Optional.empty();
    }
}
