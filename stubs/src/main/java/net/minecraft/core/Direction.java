// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    /** getStepX */
    public int m_122429_() {
        return stepX;
    }

    /** getStepY */
    public int m_122430_() {
        return stepY;
    }

    /** getStepZ */
    public int m_122431_() {
        return stepZ;
    }

    /** getNormal: a BlockPos, which stands for the host's Vec3i */
    public BlockPos m_122436_() {
        return new BlockPos(stepX, stepY, stepZ);
    }

    /** getOpposite */
    public Direction m_122424_() {
        return values()[ordinal() ^ 1];
    }

    /** getNearest: the direction whose step best matches the vector; NORTH for zero */
    public static Direction m_122372_(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = Float.MIN_VALUE;
        for (Direction direction : values()) {
            double dot = x * direction.stepX + y * direction.stepY + z * direction.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }

    /** getAxis */
    public Axis m_122434_() {
        return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z;
    }

    /** getClockWise: seen from above */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /** getCounterClockWise: seen from above */
    public Direction m_122428_() {
        return m_122427_().m_122424_();
    }

    /** fromYRot: 0 is south, 90 west */
    public static Direction m_122364_(double yRot) {
        return switch (Math.floorMod((int) Math.floor(yRot / 90.0D + 0.5D), 4)) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    /** toYRot: 0 for south, 90 west, 180 north, 270 east */
    public float m_122435_() {
        return switch (this) {
            case WEST -> 90.0F;
            case NORTH -> 180.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
    }

    /** fromDelta: the direction of a unit step, else null */
    public static Direction m_122378_(int dx, int dy, int dz) {
        for (Direction direction : values()) {
            if (direction.stepX == dx && direction.stepY == dy && direction.stepZ == dz) return direction;
        }
        return null;
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL;

        @Override
        public java.util.Iterator<Direction> iterator() {
            return java.util.List.of(NORTH, EAST, SOUTH, WEST).iterator();
        }
    }

    public enum Axis {
        X, Y, Z;

        /** isVertical */
        public boolean m_122478_() {
            return this == Y;
        }
    }
}
