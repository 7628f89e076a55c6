// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.nbt;

/** Every number tag (byte, short, int, long, float, double), told apart by its id. */
public final class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    public NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public byte m_7060_() {
        return id;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    public Number number() {
        return value;
    }

    /** getAsString: a long's number is followed by L, as the host writes it */
    @Override
    public String m_7916_() {
        return id == TAG_LONG ? value + "L" : toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NumericTag tag && tag.id == id && tag.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode() * 31 + id;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
