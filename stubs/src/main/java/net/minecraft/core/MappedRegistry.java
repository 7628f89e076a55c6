// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A registry built by hand: values registered by key, then tags bound to its holders. */
public class MappedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, Holder.Reference<T>> holders = new LinkedHashMap<>();
    private boolean frozen;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle) {
        this.key = key;
    }

    /** register */
    public Holder.Reference<T> m_255290_(ResourceKey<T> id, T value, Lifecycle lifecycle) {
        if (frozen) {
            throw new IllegalStateException("Registry is already frozen");
        }
        Holder.Reference<T> holder = new Holder.Reference<>(id, value, new HashSet<>());
        holders.put(id, holder);
        return holder;
    }

    /** bindTags: each holder is in exactly the tags it is listed under */
    public void m_203652_(Map<TagKey<T>, List<Holder<T>>> tags) {
        holders.values().forEach(holder -> holder.boundTags().clear());
        tags.forEach((tag, members) -> members.forEach(member -> {
            if (member instanceof Holder.Reference<T> reference && reference.boundTags() != null) {
                reference.boundTags().add(tag);
            }
        }));
    }

    /** freeze */
    public void m_203521_() {
        frozen = true;
    }
}
