// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.tags;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    /** IS_FIRE */
    public static final TagKey<DamageType> f_268745_ =
            new TagKey<>(ResourceKey.m_135788_(new ResourceLocation("damage_type")), new ResourceLocation("is_fire"));
    /** IS_FREEZING */
    public static final TagKey<DamageType> f_268419_ =
            new TagKey<>(ResourceKey.m_135788_(new ResourceLocation("damage_type")), new ResourceLocation("is_freezing"));

    /** IS_EXPLOSION */
    public static final TagKey<DamageType> f_268415_ =
            new TagKey<>(ResourceKey.m_135788_(new ResourceLocation("damage_type")), new ResourceLocation("is_explosion"));
    /** BYPASSES_ARMOR */
    public static final TagKey<DamageType> f_268490_ =
            new TagKey<>(ResourceKey.m_135788_(new ResourceLocation("damage_type")), new ResourceLocation("bypasses_armor"));
    /** NO_IMPACT */
    public static final TagKey<DamageType> f_268738_ =
            new TagKey<>(ResourceKey.m_135788_(new ResourceLocation("damage_type")), new ResourceLocation("no_impact"));

    private DamageTypeTags() {
    }
}
