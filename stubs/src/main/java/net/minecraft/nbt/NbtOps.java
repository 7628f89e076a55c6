// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

/** NBT as a format for codecs; it converts only to itself. */
public final class NbtOps implements DynamicOps<Tag> {
    /** INSTANCE */
    public static final NbtOps f_128958_ = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.f_128534_;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps != this) {
            throw new UnsupportedOperationException("NBT converts only to NBT here");
        }
        return (U) input.m_6426_();
    }
}
