// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;

/** The entities of a level's chunks and how each chunk's are followed; the stand-in's levels do not use one. */
public class PersistentEntitySectionManager<T> {
    private final Map<Long, Visibility> status = new HashMap<>();

    /** updateChunkStatus */
    public void m_157527_(ChunkPos chunk, Visibility visibility) {
        status.put(chunk.m_45588_(), visibility);
    }
}
