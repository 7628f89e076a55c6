package com.example.immortal_cultivation_mod.forgecompat;

/**
 * Colours as 1.21 renderers pass them: one packed ARGB int instead of four floats.
 */
public final class RenderColors {
    private RenderColors() {
    }

    /**
     * Packs four 0..1 channels into 0xAARRGGBB, each rounded to the nearest of 0..255. Values outside
     * 0..1 are clamped so that one channel never spills into the next.
     */
    public static int argb(float red, float green, float blue, float alpha) {
        return channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue);
    }

    /** The red channel of a packed ARGB colour, as 0..1. */
    public static float red(int argb) {
        return (argb >> 16 & 0xFF) / 255.0F;
    }

    /** The green channel of a packed ARGB colour, as 0..1. */
    public static float green(int argb) {
        return (argb >> 8 & 0xFF) / 255.0F;
    }

    /** The blue channel of a packed ARGB colour, as 0..1. */
    public static float blue(int argb) {
        return (argb & 0xFF) / 255.0F;
    }

    /** The alpha channel of a packed ARGB colour, as 0..1. */
    public static float alpha(int argb) {
        return (argb >>> 24) / 255.0F;
    }

    private static int channel(float value) {
        // NaN counts as 0.
        if (!(value > 0.0F)) {
            return 0;
        }
        return value >= 1.0F ? 255 : Math.round(value * 255.0F);
    }
}
