// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client;

/** A key binding. The stand-in has no keyboard, so no key is ever held down. */
public class KeyMapping {
    private final String name;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
    }

    /** isDown */
    public boolean m_90857_() {
        return false;
    }

    /** consumeClick: the stand-in's keys are never pressed */
    public boolean m_90859_() {
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
