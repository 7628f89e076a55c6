// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.util.random;

import java.util.List;

/** A list of weighted entries. */
public class WeightedRandomList<E> {
    private final List<E> items;

    private WeightedRandomList(List<E> items) {
        this.items = List.copyOf(items);
    }

    /** create */
    public static <E> WeightedRandomList<E> m_146328_(List<E> items) {
        return new WeightedRandomList<>(items);
    }

    /** unwrap */
    public List<E> m_146338_() {
        return items;
    }
}
