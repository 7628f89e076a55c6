// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** clamp */
    public static int clamp(int value, int min, int max) {
        return m_14045_(value, min, max);
    }

    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp */
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp */
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** floor */
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    /** ceil */
    public static int m_14165_(double value) {
        return (int) Math.ceil(value);
    }

    /** lerp */
    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** lerp */
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** wrapDegrees: into -180..180 */
    public static float m_14177_(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    /** square */
    public static double m_144952_(double value) {
        return value * value;
    }
}
