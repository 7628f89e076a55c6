// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

/** The boolean game rules, each at its default until it is set. */
public class GameRules {
    /** RULE_DOFIRETICK */
    public static final Key<BooleanValue> f_46131_ = new Key<>("doFireTick", true);
    /** RULE_MOBGRIEFING */
    public static final Key<BooleanValue> f_46132_ = new Key<>("mobGriefing", true);
    /** RULE_KEEPINVENTORY */
    public static final Key<BooleanValue> f_46133_ = new Key<>("keepInventory", false);
    /** RULE_DOBLOCKDROPS */
    public static final Key<BooleanValue> f_46136_ = new Key<>("doTileDrops", true);
    private final Map<Key<BooleanValue>, BooleanValue> rules = new HashMap<>();

    /** getBoolean */
    public boolean m_46207_(Key<BooleanValue> key) {
        return m_46170_(key).value;
    }

    /** getRule */
    public BooleanValue m_46170_(Key<BooleanValue> key) {
        return rules.computeIfAbsent(key, ignored -> new BooleanValue(key.defaultValue));
    }

    public static final class Key<T> {
        private final boolean defaultValue;

        Key(String name, boolean defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    public static final class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        /** get */
        public boolean m_46223_() {
            return value;
        }

        /** set */
        public void m_46246_(boolean value, MinecraftServer server) {
            this.value = value;
        }
    }
}
