// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.storage.loot;

import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

/** What a loot table is being rolled with: its parameters and its random source. */
public class LootContext {
    private final Map<LootContextParam<?>, Object> params;
    private final RandomSource random;

    public LootContext(Map<LootContextParam<?>, Object> params, RandomSource random) {
        this.params = params;
        this.random = random;
    }

    /** getRandom */
    public RandomSource m_230907_() {
        return random;
    }

    /** getParamOrNull */
    @SuppressWarnings("unchecked")
    public <T> T m_78953_(LootContextParam<T> param) {
        return (T) params.get(param);
    }
}
