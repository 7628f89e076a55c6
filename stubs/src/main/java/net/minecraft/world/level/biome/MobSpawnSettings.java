// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.biome;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** What spawns in a biome, by category. */
public class MobSpawnSettings {
    private final Map<MobCategory, WeightedRandomList<SpawnerData>> spawners = new EnumMap<>(MobCategory.class);

    /** getMobs */
    public WeightedRandomList<SpawnerData> m_151798_(MobCategory category) {
        return spawners.getOrDefault(category, WeightedRandomList.m_146328_(List.of()));
    }

    /** One kind of mob that spawns, with its weight and group size. */
    public static class SpawnerData {
        /** type */
        public final EntityType<?> f_48404_;

        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
            this.f_48404_ = type;
        }
    }
}
