// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client;

/**
 * A key binding. The stand-in has no keyboard, so no key is ever held down; a press is counted by
 * click, as the host's keyboard handler counts one, until consumeClick takes it.
 */
public class KeyMapping {
    private final String name;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
    }

    /** isDown */
    public boolean m_90857_() {
        return false;
    }

    /** consumeClick: takes one counted press, if there is one */
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** A press of the key, as the keyboard handler's click counts one. */
    public void click() {
        clickCount++;
    }

    @Override
    public String toString() {
        return name;
    }
}
