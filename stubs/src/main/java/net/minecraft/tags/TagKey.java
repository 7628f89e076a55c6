// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.tags;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A tag of a registry. Its members are read from the tag files of the data packs on the class
 * path (data/NAMESPACE/tags/FOLDER/PATH.json), "#" entries naming nested tags.
 */
public record TagKey<T>(ResourceKey<?> registry, ResourceLocation location) {
    private static final Map<String, Set<ResourceLocation>> LOADED = new ConcurrentHashMap<>();

    /** create */
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends net.minecraft.core.Registry<T>> registry,
            ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Whether the entry with this id is in the tag. */
    public boolean contains(ResourceLocation id) {
        String name = registry.m_135782_().m_135815_();
        // Tags of the built-in registries sit in plural folders, those of data registries do not.
        boolean builtIn = Set.of("block", "item", "entity_type", "fluid", "game_event").contains(name);
        return members(builtIn ? name + "s" : name, location).contains(id);
    }

    private static Set<ResourceLocation> members(String folder, ResourceLocation tag) {
        String file = "data/" + tag.m_135827_() + "/tags/" + folder + "/" + tag.m_135815_() + ".json";
        Set<ResourceLocation> cached = LOADED.get(file);
        if (cached != null) {
            return cached;
        }
        Set<ResourceLocation> members = new HashSet<>();
        try (InputStream in = TagKey.class.getClassLoader().getResourceAsStream(file)) {
            if (in != null) {
                JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (JsonElement value : json.getAsJsonObject().getAsJsonArray("values")) {
                    String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString()
                            : value.getAsString();
                    if (entry.startsWith("#")) {
                        members.addAll(members(folder, new ResourceLocation(entry.substring(1))));
                    } else {
                        members.add(new ResourceLocation(entry));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read tag " + file, e);
        }
        LOADED.put(file, members);
        return members;
    }
}
