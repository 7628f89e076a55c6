// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** A translation key and its arguments. */
public record TranslatableContents(String key, Object[] args) implements ComponentContents {
    /** getKey */
    public String m_237508_() {
        return key;
    }

    /** getArgs */
    public Object[] m_237523_() {
        return args;
    }
}
