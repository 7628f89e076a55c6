// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceLocation getKey(T value);

    /** get: the entry under the id, or null */
    T m_7745_(ResourceLocation id);

    /** stream */
    java.util.stream.Stream<T> m_123024_();

    /** getKey */
    default ResourceLocation m_7981_(T value) {
        return getKey(value);
    }

    boolean containsKey(ResourceLocation key);

    /** getTag: the tag's entries that this registry holds */
    default java.util.Optional<HolderSet.Named<T>> m_203431_(net.minecraft.tags.TagKey<T> tag) {
        java.util.List<Holder<T>> members = m_123024_().filter(value -> tag.contains(getKey(value)))
                .map(value -> (Holder<T>) new Holder.Reference<>(
                        net.minecraft.resources.ResourceKey.<T>m_135785_(tag.registry(), getKey(value)), value))
                .toList();
        return java.util.Optional.of(new HolderSet.Named<>(tag, members));
    }
}
