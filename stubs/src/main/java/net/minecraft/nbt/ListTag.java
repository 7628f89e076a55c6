// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    /** getElementType: 0 while empty */
    public int m_7264_() {
        return list.isEmpty() ? 0 : list.get(0).m_7060_();
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        list.forEach(tag -> copy.list.add(tag.m_6426_()));
        return copy;
    }

    private boolean accepts(Tag tag) {
        return list.isEmpty() || tag.m_7060_() == m_7264_();
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        // Replacing the only entry with a tag of another type is allowed here, while the game's
        // list throws.
        if (!accepts(tag) && list.size() > 1) {
            throw new UnsupportedOperationException("Mixed tag types in a list");
        }
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        if (!accepts(tag)) {
            throw new UnsupportedOperationException("Mixed tag types in a list");
        }
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    /** getCompound: an empty one where the entry is missing or of another type */
    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag
                ? tag : new CompoundTag();
    }

    /** getString */
    public String m_128778_(int index) {
        return index >= 0 && index < list.size() ? list.get(index).m_7916_() : "";
    }

    /** getDouble */
    public double m_128772_(int index) {
        // Any number tag is read here, while the game gives 0 unless the entry is a double tag,
        // and its getInt and getFloat need int and float tags.
        return index >= 0 && index < list.size() && list.get(index) instanceof NumericTag tag
                ? tag.number().doubleValue() : 0;
    }

    /** getInt */
    public int m_128763_(int index) {
        return (int) m_128772_(index);
    }

    /** getFloat */
    public float m_128775_(int index) {
        return (float) m_128772_(index);
    }
}
