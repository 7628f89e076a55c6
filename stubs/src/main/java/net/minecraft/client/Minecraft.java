// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;

/** The client. The stand-in draws nothing and has no client world; its player stays unset. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /** player */
    public LocalPlayer f_91074_;

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }
}
