// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** Something world generation places, read from its settings' codec; the stand-in generates no world, but a feature can be placed by hand. */
public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> codec;

    public Feature(Codec<FC> codec) {
        this.codec = codec;
    }

    /** place: whether anything was placed */
    public abstract boolean m_142674_(FeaturePlaceContext<FC> context);
}
