// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The templates by id. The stand-in reads no structure files: a template it makes is empty. */
public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> templates = new HashMap<>();

    /** getOrCreate */
    public StructureTemplate m_230359_(ResourceLocation id) {
        return templates.computeIfAbsent(id, key -> new StructureTemplate());
    }
}
