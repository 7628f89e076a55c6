// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

/** Holders of a registry's entries. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    /** stream */
    Stream<Holder<T>> m_203614_();

    /** size */
    int m_203632_();

    /** The holders of a tag's entries. */
    record Named<T>(TagKey<T> key, List<Holder<T>> contents) implements HolderSet<T> {
        @Override
        public Stream<Holder<T>> m_203614_() {
            return contents.stream();
        }

        @Override
        public int m_203632_() {
            return contents.size();
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return contents.iterator();
        }
    }
}
