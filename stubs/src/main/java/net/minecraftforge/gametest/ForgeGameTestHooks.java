// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraftforge.gametest;

public final class ForgeGameTestHooks {
    private ForgeGameTestHooks() {
    }

    /** Whether game tests are on: the system property forge.enableGameTest. */
    public static boolean isGametestEnabled() {
        return Boolean.getBoolean("forge.enableGameTest");
    }
}
