// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

/** What a loot table is rolled with. The stand-in has no loot tables: a block drops its own item. */
public class LootParams {
    private LootParams() {
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) {
            this.level = level;
        }

        /** getLevel */
        public ServerLevel m_287258_() {
            return level;
        }

        /** withParameter */
        public <T> Builder m_287286_(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }

        /** withOptionalParameter */
        public <T> Builder m_287289_(LootContextParam<T> param, T value) {
            if (value != null) params.put(param, value);
            return this;
        }
    }
}
