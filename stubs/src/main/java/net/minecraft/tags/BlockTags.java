// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /** FIRE */
    public static final TagKey<Block> f_13076_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("fire"));

    private BlockTags() {
    }
}
