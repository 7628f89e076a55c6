// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.levelgen.feature.configurations;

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
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, NoneFeatureConfiguration input) {
            return DataResult.success(NbtOps.f_128958_.convertTo(ops, new CompoundTag()));
        }

        @Override
        public <T> DataResult<NoneFeatureConfiguration> parse(DynamicOps<T> ops, T input) {
            return DataResult.success(f_67816_);
        }
    };

    private NoneFeatureConfiguration() {
    }
}
