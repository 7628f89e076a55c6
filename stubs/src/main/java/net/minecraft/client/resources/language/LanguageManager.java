// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.resources.language;

/** The client's languages; the stand-in's selected one is the game's default, en_us. */
public class LanguageManager {
    private final String selected = "en_us";

    /** getSelected */
    public String m_264236_() {
        return selected;
    }
}
