// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.item.crafting;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The recipes of the data packs on the class path (data/NAMESPACE/recipes/PATH.json), read when
 * asked for; the stand-in's recipe knows only its result.
 */
public class RecipeManager {
    public Optional<? extends Recipe<?>> byKey(ResourceLocation id) {
        String file = "data/" + id.m_135827_() + "/recipes/" + id.m_135815_() + ".json";
        try (InputStream in = RecipeManager.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) {
                return Optional.empty();
            }
            JsonObject result = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("result");
            ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(
                    result.get("item").getAsString())), result.has("count") ? result.get("count").getAsInt() : 1);
            Recipe<?> recipe = registryAccess -> stack.m_41777_();
            return Optional.of(recipe);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read recipe " + file, e);
        }
    }

    /** byKey */
    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) {
        return byKey(id);
    }
}
