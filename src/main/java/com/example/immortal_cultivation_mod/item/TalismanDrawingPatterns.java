package com.example.immortal_cultivation_mod.item;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The figures of the talismans, as points on a 100 by 100 canvas. A drawn trace is a list of points,
 * each encoded x * 1000 + y.
 */
public final class TalismanDrawingPatterns {
    /** How near, in canvas units, a trace point must come to count. */
    private static final int TOLERANCE = 8;
    private static final Map<String, int[][]> PATTERNS = Map.of(
            "chuanyin", line(50, 10, 50, 90),
            "qianli_chuanxun", join(line(50, 10, 50, 90), line(10, 50, 90, 50)));

    private TalismanDrawingPatterns() {
    }

    /**
     * How accurate the trace is, 0 to 100: the share of the figure's points it passes near, times
     * the share of its points that lie near the figure. 0 for an unknown recipe or an empty trace.
     */
    public static int score(String recipeId, List<Integer> encodedTrace) {
        int[][] pattern = PATTERNS.get(recipeId);
        if (pattern == null || encodedTrace == null || encodedTrace.isEmpty()) {
            return 0;
        }
        int covered = 0;
        for (int[] point : pattern) {
            if (encodedTrace.stream().anyMatch(code -> near(code, point))) covered++;
        }
        long onFigure = encodedTrace.stream()
                .filter(code -> Arrays.stream(pattern).anyMatch(point -> near(code, point))).count();
        return Math.round(100.0F * covered / pattern.length * onFigure / encodedTrace.size());
    }

    private static boolean near(int code, int[] point) {
        int dx = code / 1000 - point[0];
        int dy = code % 1000 - point[1];
        return dx * dx + dy * dy <= TOLERANCE * TOLERANCE;
    }

    /** Points every 10 units along a straight stroke. */
    private static int[][] line(int x0, int y0, int x1, int y1) {
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 10;
        int[][] points = new int[steps + 1][];
        for (int i = 0; i <= steps; i++) {
            points[i] = new int[] {x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps};
        }
        return points;
    }

    private static int[][] join(int[][] first, int[][] second) {
        int[][] points = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, points, first.length, second.length);
        return points;
    }
}
