// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level;

/** The boolean game rules, each at its default. */
public class GameRules {
    /** RULE_DOFIRETICK */
    public static final Key<BooleanValue> f_46131_ = new Key<>("doFireTick", true);

    /** RULE_MOBGRIEFING */
    public static final Key<BooleanValue> f_46132_ = new Key<>("mobGriefing", true);

    /** getBoolean */
    public boolean m_46207_(Key<BooleanValue> key) {
        return key.defaultValue;
    }

    public static final class Key<T> {
        private final boolean defaultValue;

        Key(String name, boolean defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    public static final class BooleanValue {
    }
}
