// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.flag;

public final class FeatureFlags {
    /** VANILLA_SET */
    public static final FeatureFlagSet f_244332_ = new FeatureFlagSet();

    private FeatureFlags() {
    }
}
