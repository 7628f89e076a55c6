// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

/** Processors in the order they run, as a data pack names them. */
public class StructureProcessorList {
    private final List<StructureProcessor> list;

    public StructureProcessorList(List<StructureProcessor> list) {
        this.list = list;
    }

    /** list */
    public List<StructureProcessor> m_74425_() {
        return list;
    }
}
