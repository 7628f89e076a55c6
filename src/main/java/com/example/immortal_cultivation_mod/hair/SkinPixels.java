package com.example.immortal_cultivation_mod.hair;

/**
 * A player skin's pixels (ARGB, row by row), read by the colour picker from the head's faces.
 */
public final class SkinPixels {
    /**
     * Each face's corner on a 64-wide skin: front, back, left, right, top, bottom (the right and
     * bottom indices are chosen); the outer layer lies 32 pixels to the right.
     */
    private static final int[][] FACES = {{8, 8}, {24, 8}, {16, 8}, {0, 8}, {8, 0}, {16, 0}};
    private final int width;
    private final int[] pixels;

    public SkinPixels(int width, int height, int[] pixels) {
        this.width = width;
        this.pixels = pixels;
    }

    /** The pixel at x, y within the face; a skin wider than 64 scales the face's corner. */
    public int head(int face, boolean outer, int x, int y) {
        int scale = Math.max(1, width / 64);
        int px = (FACES[face][0] + (outer ? 32 : 0)) * scale + x;
        int py = FACES[face][1] * scale + y;
        return pixels[py * width + px];
    }

    /** A native image's ABGR pixel as ARGB: red and blue change places. */
    public static int fromAbgr(int abgr) {
        return abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | abgr >> 16 & 0xFF;
    }
}
