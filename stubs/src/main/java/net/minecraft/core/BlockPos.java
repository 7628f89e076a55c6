// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.core;

/**
 * Keeps its own x, y and z fields and extends nothing, unlike the game's BlockPos, which gets its
 * coordinates from its Vec3i supertype, so code here cannot pass a position where a Vec3i is
 * wanted.
 */
public class BlockPos {
    /** ZERO */
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
    private int x;
    private int y;
    private int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX */
    public int getX() {
        return m_123341_();
    }

    public int getY() {
        return m_123342_();
    }

    public int getZ() {
        return m_123343_();
    }

    public int m_123341_() {
        return x;
    }

    /** getY */
    public int m_123342_() {
        return y;
    }

    /** getZ */
    public int m_123343_() {
        return z;
    }

    /** containing */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** containing */
    public static BlockPos m_274446_(net.minecraft.world.phys.Vec3 pos) {
        return m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /** asLong: 26 bits of x, 26 of z, 12 of y */
    /** betweenClosed: every position in the box, corners included */
    public static Iterable<BlockPos> m_121940_(BlockPos first, BlockPos second) {
        // Builds the whole box up front as a list of separate immutable positions, unlike the
        // game's betweenClosed, which yields positions lazily and reuses one mutable position, so
        // results kept from the loop stay correct here but need an immutable copy in the game.
        java.util.List<BlockPos> positions = new java.util.ArrayList<>();
        for (int x = Math.min(first.m_123341_(), second.m_123341_()); x <= Math.max(first.m_123341_(), second.m_123341_()); x++) {
            for (int y = Math.min(first.m_123342_(), second.m_123342_()); y <= Math.max(first.m_123342_(), second.m_123342_()); y++) {
                for (int z = Math.min(first.m_123343_(), second.m_123343_()); z <= Math.max(first.m_123343_(), second.m_123343_()); z++) {
                    positions.add(new BlockPos(x, y, z));
                }
            }
        }
        return positions;
    }

    public long m_121878_() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    /** of: the position asLong packed */
    public static BlockPos m_122022_(long packed) {
        return new BlockPos((int) (packed << 0 >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    /** offset */
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz);
    }

    /** offset */
    public BlockPos m_121955_(BlockPos other) {
        return m_7918_(other.x, other.y, other.z);
    }

    /** subtract */
    public BlockPos m_121996_(BlockPos other) {
        return m_7918_(-other.x, -other.y, -other.z);
    }

    /** relative */
    public BlockPos m_121945_(Direction direction) {
        return m_7918_(direction.m_122429_(), direction.m_122430_(), direction.m_122431_());
    }

    /** above */
    public BlockPos m_7494_() {
        return m_121945_(Direction.UP);
    }

    /** above */
    public BlockPos m_6630_(int distance) {
        return m_7918_(0, distance, 0);
    }

    /** below */
    public BlockPos m_7495_() {
        return m_121945_(Direction.DOWN);
    }

    /** below */
    public BlockPos m_6625_(int distance) {
        return m_7918_(0, -distance, 0);
    }

    /** north */
    public BlockPos m_122012_() {
        return m_121945_(Direction.NORTH);
    }

    /** south */
    public BlockPos m_122019_() {
        return m_121945_(Direction.SOUTH);
    }

    /** west */
    public BlockPos m_122024_() {
        return m_121945_(Direction.WEST);
    }

    /** east */
    public BlockPos m_122029_() {
        return m_121945_(Direction.EAST);
    }

    /** south by a distance */
    public BlockPos m_122020_(int distance) {
        return m_7918_(0, 0, distance);
    }

    /** east by a distance */
    public BlockPos m_122030_(int distance) {
        return m_7918_(distance, 0, 0);
    }

    public BlockPos above() {
        return m_7494_();
    }

    public BlockPos east() {
        return m_122029_();
    }

    /** atY */
    public BlockPos m_175288_(int newY) {
        return new BlockPos(x, newY, z);
    }

    /** immutable */
    public BlockPos m_7949_() {
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockPos pos && pos.x == x && pos.y == y && pos.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    /** A position that can be moved; what it gives on is a plain position. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        /** set */
        public MutableBlockPos m_122178_(int newX, int newY, int newZ) {
            BlockPos self = this;
            self.x = newX;
            self.y = newY;
            self.z = newZ;
            return this;
        }

        /** setY */
        public MutableBlockPos m_142448_(int newY) {
            return m_122178_(m_123341_(), newY, m_123343_());
        }

        @Override
        public BlockPos m_7918_(int dx, int dy, int dz) {
            return new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(m_123341_(), m_123342_(), m_123343_());
        }
    }
}
