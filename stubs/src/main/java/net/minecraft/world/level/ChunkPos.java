// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level;

/** A chunk's column coordinates. */
public class ChunkPos {
    /** x */
    public final int f_45578_;
    /** z */
    public final int f_45579_;

    /** The chunk holding the block. */
    public ChunkPos(net.minecraft.core.BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    /** From the packed long of toLong. */
    public ChunkPos(long packed) {
        this((int) packed, (int) (packed >>> 32));
    }

    /** asLong of chunk coordinates */
    public static long m_45589_(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    /** toLong: x in the low 32 bits, z in the high */
    public long m_45588_() {
        return m_45589_(f_45578_, f_45579_);
    }

    /** getMinBlockX */
    public int m_45604_() {
        return f_45578_ << 4;
    }

    /** getMaxBlockX */
    public int m_45608_() {
        return m_45604_() + 15;
    }

    /** getMaxBlockZ */
    public int m_45609_() {
        return m_45605_() + 15;
    }

    /** getMinBlockZ */
    public int m_45605_() {
        return f_45579_ << 4;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChunkPos pos && pos.f_45578_ == f_45578_ && pos.f_45579_ == f_45579_;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(m_45588_());
    }
}
