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
}
