// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;

/** No settings: the feature places itself as it is. */
public final class NoneFeatureConfiguration implements FeatureConfiguration {
    /** INSTANCE */
    public static final NoneFeatureConfiguration f_67816_ = new NoneFeatureConfiguration();
    /** CODEC: written as an empty object; the data packs' empty object reads as the one instance */
    public static final Codec<NoneFeatureConfiguration> f_67815_ = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(NoneFeatureConfiguration input, DynamicOps<T> ops, T prefix) {
            return ops.mergeToPrimitive(prefix, NbtOps.f_128958_.convertTo(ops, new CompoundTag()));
        }

        @Override
        public <T> DataResult<Pair<NoneFeatureConfiguration, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(f_67816_, ops.empty()));
        }
    };

    private NoneFeatureConfiguration() {
    }
}
