// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** What world generation places; the stand-in generates no world, but a feature can be placed by hand. */
public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> configurationCodec;

    public Feature(Codec<FC> configurationCodec) {
        this.configurationCodec = configurationCodec;
    }

    /** place: whether anything was placed */
    public abstract boolean m_142674_(FeaturePlaceContext<FC> context);
}
