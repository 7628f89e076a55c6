// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.Codec;

/** The registered kind of a processor: how processor lists read and write it. */
public interface StructureProcessorType<P extends StructureProcessor> {
    Codec<P> codec();
}
