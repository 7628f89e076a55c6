// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    /** value */
    T m_203334_();

    /** unwrapKey */
    Optional<ResourceKey<T>> m_203543_();

    /** is: the holder's key is this one */
    default boolean m_203565_(ResourceKey<T> key) {
        return m_203543_().map(key::equals).orElse(false);
    }

    /** is: the holder's key is in this tag */
    default boolean m_203656_(TagKey<T> tag) {
        return m_203543_().map(key -> tag.contains(key.m_135782_())).orElse(false);
    }

    /** direct: a holder of a value outside any registry, with no key and so no tags */
    static <T> Holder<T> m_205709_(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.empty();
        }
    }

    /**
     * A holder of a registered value, by its key. Tags bound by a registry it was made in replace
     * the tag files.
     */
    record Reference<T>(ResourceKey<T> key, T value, Set<TagKey<T>> boundTags) implements Holder<T> {
        public Reference(ResourceKey<T> key, T value) {
            this(key, value, null);
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return boundTags != null ? boundTags.contains(tag) : Holder.super.m_203656_(tag);
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.ofNullable(key);
        }
    }
}
