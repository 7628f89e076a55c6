// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * A chunk's structure starts and the references to starts in other chunks. The stand-in keeps
 * blocks in the level and generates no world, so a chunk holds only the starts put in it.
 */
public class LevelChunk {
    private final ChunkPos pos;
    private final Map<Structure, StructureStart> starts = new HashMap<>();
    private final Map<Structure, LongSet> references = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.pos = pos;
    }

    /** getPos */
    public ChunkPos m_7697_() {
        return pos;
    }

    /** getAllStarts */
    public Map<Structure, StructureStart> m_6633_() {
        return Collections.unmodifiableMap(starts);
    }

    /** setStartForStructure */
    public void m_213792_(Structure structure, StructureStart start) {
        starts.put(structure, start);
    }

    /** getAllReferences: per structure, the packed positions of the chunks holding its starts */
    public Map<Structure, LongSet> m_62769_() {
        return Collections.unmodifiableMap(references);
    }

    /** setAllStarts */
    public void m_8040_(Map<Structure, StructureStart> value) {
        starts.clear();
        starts.putAll(value);
    }

    /** setAllReferences */
    public void m_62737_(Map<Structure, LongSet> value) {
        references.clear();
        references.putAll(value);
    }

    /** addReferenceForStructure */
    public void m_213843_(Structure structure, long reference) {
        references.computeIfAbsent(structure, key -> new LongOpenHashSet()).add(reference);
    }
}
