package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.nbt.CompoundTag;

/**
 * A stack's free-form data, held as a private copy of the tag: callers change a copyTag() and set
 * it back.
 */
public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.m_6426_());
    }

    public CompoundTag copyTag() {
        return tag.m_6426_();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CustomData data && data.tag.equals(tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return "CustomData" + tag;
    }
}
