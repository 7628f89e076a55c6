// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.resources.language;

/** The client's language. The stand-in loads no language files, so no key has a translation. */
public final class I18n {
    private I18n() {
    }

    /** exists */
    public static boolean m_118936_(String key) {
        return false;
    }
}
