// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Registries {
    public static final ResourceKey<?> ENTITY_TYPE = ResourceKey.m_135788_(new ResourceLocation("entity_type"));

    private Registries() {
    }
}
