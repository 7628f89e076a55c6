// Stand-in for GeckoLib 4, part of the host: does only what lets this project's code run.
package software.bernie.geckolib.util;

public final class RenderUtils {
    /** The clock GeckoLib reads (GLFW's seconds since the game started); here, since this class loaded. */
    private static final long START_NANOS = System.nanoTime();

    private RenderUtils() {
    }

    /** The current tick: seconds since start times 20. */
    public static double getCurrentTick() {
        return (System.nanoTime() - START_NANOS) / 1.0E9 * 20.0;
    }
}
