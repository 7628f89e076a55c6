// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.item.crafting;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The recipes of the data packs on the class path (data/NAMESPACE/recipes/PATH.json), read when
 * asked for; a recipe looked up by id knows only its result, and the crafting grid is matched
 * against the shaped and shapeless recipes of the class-path folders, their ingredients given by
 * item.
 */
public class RecipeManager {
    /**
     * byKey reads the file from the class path on every call and gives a recipe that knows only
     * its result, unlike the real manager, which looks up the recipes it loaded from data packs.
     */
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

    /** getRecipeFor: the first crafting recipe the grid matches */
    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container,
            Level level) {
        // Only crafting recipes are answered in this stub, while the real method serves every
        // recipe type.
        if (type != RecipeType.f_44107_ || !(container instanceof CraftingContainer grid)) return Optional.empty();
        try {
            for (URL url : Collections.list(RecipeManager.class.getClassLoader().getResources("data"))) {
                // Recipe folders inside jars are skipped here, unlike the game's data pack
                // loading, which reads them too.
                if (!"file".equals(url.getProtocol())) continue;
                try (Stream<Path> files = Files.walk(Path.of(url.toURI()))) {
                    for (Path file : new TreeSet<>(files.filter(f -> f.getParent().endsWith("recipes")
                            && f.toString().endsWith(".json")).toList())) {
                        String name = file.getFileName().toString();
                        ResourceLocation id = new ResourceLocation(file.getParent().getParent().getFileName().toString(),
                                name.substring(0, name.length() - 5));
                        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                        if (matches(json, grid)) return Optional.of((T) crafting(id, json));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the recipes", e);
        }
        return Optional.empty();
    }

    private static CraftingRecipe crafting(ResourceLocation id, JsonObject json) {
        JsonObject result = json.getAsJsonObject("result");
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(result.get("item").getAsString())),
                result.has("count") ? result.get("count").getAsInt() : 1);
        return new CraftingRecipe() {
            @Override
            public ItemStack m_5874_(CraftingContainer container, RegistryAccess registryAccess) {
                return stack.m_41777_();
            }

            @Override
            public ResourceLocation m_6423_() {
                return id;
            }

            @Override
            public ItemStack m_8043_(RegistryAccess registryAccess) {
                return stack.m_41777_();
            }
        };
    }

    private static boolean matches(JsonObject json, CraftingContainer grid) {
        String type = json.get("type").getAsString();
        if (type.equals("minecraft:crafting_shapeless")) {
            List<ItemStack> left = new ArrayList<>();
            for (int i = 0; i < grid.m_6643_(); i++) {
                if (!grid.m_8020_(i).m_41619_()) left.add(grid.m_8020_(i));
            }
            for (JsonElement ingredient : json.getAsJsonArray("ingredients")) {
                int found = 0;
                while (found < left.size() && !accepts(ingredient, left.get(found))) found++;
                if (found == left.size()) return false;
                left.remove(found);
            }
            return left.isEmpty();
        }
        if (!type.equals("minecraft:crafting_shaped")) return false;
        List<String> pattern = new ArrayList<>();
        json.getAsJsonArray("pattern").forEach(row -> pattern.add(row.getAsString()));
        JsonObject key = json.getAsJsonObject("key");
        int width = pattern.get(0).length();
        int height = pattern.size();
        for (int x = 0; x <= grid.m_39347_() - width; x++) {
            for (int y = 0; y <= grid.m_39346_() - height; y++) {
                if (shapedAt(grid, pattern, key, x, y, false) || shapedAt(grid, pattern, key, x, y, true)) return true;
            }
        }
        return false;
    }

    private static boolean shapedAt(CraftingContainer grid, List<String> pattern, JsonObject key, int left, int top,
            boolean mirrored) {
        int width = pattern.get(0).length();
        for (int x = 0; x < grid.m_39347_(); x++) {
            for (int y = 0; y < grid.m_39346_(); y++) {
                ItemStack stack = grid.m_8020_(x + y * grid.m_39347_());
                int px = x - left;
                int py = y - top;
                char symbol = px < 0 || py < 0 || px >= width || py >= pattern.size() ? ' '
                        : pattern.get(py).charAt(mirrored ? width - 1 - px : px);
                if (symbol == ' ' ? !stack.m_41619_() : !accepts(key.get(String.valueOf(symbol)), stack)) return false;
            }
        }
        return true;
    }

    private static boolean accepts(JsonElement ingredient, ItemStack stack) {
        if (ingredient.isJsonArray()) {
            for (JsonElement option : ingredient.getAsJsonArray()) {
                if (accepts(option, stack)) return true;
            }
            return false;
        }
        JsonObject object = ingredient.getAsJsonObject();
        // A tag ingredient never matches in this stub, unlike the real Ingredient, which accepts
        // any item of the tag.
        return object.has("item") && !stack.m_41619_()
                && new ResourceLocation(object.get("item").getAsString()).equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    /** byKey */
    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) {
        return byKey(id);
    }
}
