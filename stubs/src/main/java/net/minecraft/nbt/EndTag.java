// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.nbt;

/** The tag of nothing. */
public final class EndTag implements Tag {
    /** INSTANCE */
    public static final EndTag f_128534_ = new EndTag();

    private EndTag() {
    }

    @Override
    public byte m_7060_() {
        return 0;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }
}
