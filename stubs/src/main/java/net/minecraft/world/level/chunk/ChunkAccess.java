// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** A chunk of the level. */
public abstract class ChunkAccess {
    /** getPos */
    public abstract ChunkPos m_7697_();

    /** Forge: the level of the chunk */
    public abstract net.minecraft.world.level.LevelAccessor getWorldForge();

    /** getAllStarts */
    public abstract java.util.Map<net.minecraft.world.level.levelgen.structure.Structure,
            net.minecraft.world.level.levelgen.structure.StructureStart> m_6633_();
}
