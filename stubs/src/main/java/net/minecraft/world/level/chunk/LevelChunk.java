// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * A chunk's structure starts and the references to starts in other chunks, and a view of its 16 by
 * 16 column of the level's blocks. The stand-in keeps blocks in the level and generates no world,
 * so a chunk holds only the starts put in it; every chunk is loaded in full.
 */
public class LevelChunk extends ChunkAccess implements net.minecraft.world.level.BlockGetter {
    private final Level level;
    private final ChunkPos pos;
    private final Map<Structure, StructureStart> starts = new HashMap<>();
    private final Map<Structure, LongSet> references = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    @Override
    public ChunkPos m_7697_() {
        return pos;
    }

    /** getSections: views of the level's blocks, 16 high each, from the level's lowest */
    public LevelChunkSection[] m_7103_() {
        LevelChunkSection[] sections = new LevelChunkSection[(level.m_151558_() - level.m_141937_()) >> 4];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(level, new BlockPos(pos.m_45604_(), level.m_141937_() + (i << 4), pos.m_45605_()));
        }
        return sections;
    }

    /** getSectionYFromSectionIndex */
    public int m_151568_(int index) {
        return (level.m_141937_() >> 4) + index;
    }

    /** getFullStatus: every chunk is loaded in full */
    public FullChunkStatus m_287138_() {
        return FullChunkStatus.FULL;
    }

    @Override
    public net.minecraft.world.level.LevelAccessor getWorldForge() {
        return level;
    }

    /** getBlockState: the level's */
    @Override
    public BlockState m_8055_(BlockPos at) {
        return level.m_8055_(at);
    }

    /** getFluidState: the level's */
    @Override
    public net.minecraft.world.level.material.FluidState m_6425_(BlockPos at) {
        return level.m_6425_(at);
    }

    /** getHeight of a column by its coordinates within the chunk */
    public int m_5885_(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        return level.m_6924_(type, pos.m_45604_() + (x & 15), pos.m_45605_() + (z & 15)) - 1;
    }

    /** getMinBuildHeight */
    public int m_141937_() {
        return level.m_141937_();
    }

    /** getMaxBuildHeight */
    public int m_151558_() {
        return level.m_151558_();
    }

    /** getBlockEntities: those of this chunk's columns */
    public Map<BlockPos, BlockEntity> m_62954_() {
        return level.blockEntitiesIn(pos);
    }

    /** getBlockEntity */
    @Override
    public BlockEntity m_7702_(BlockPos at) {
        return level.m_7702_(at);
    }

    /** getBlockEntity: made now for an entity block that has none */
    public BlockEntity m_5685_(BlockPos at, EntityCreationType creation) {
        BlockEntity existing = level.m_7702_(at);
        BlockState state = level.m_8055_(at);
        if (existing == null && creation == EntityCreationType.IMMEDIATE && state.m_60734_() instanceof EntityBlock entityBlock) {
            existing = entityBlock.m_142194_(at, state);
            if (existing != null) level.m_151523_(existing);
        }
        return existing;
    }

    /** setUnsaved: the stand-in saves no chunks */
    public void m_8092_(boolean unsaved) {
    }

    /** getAllStarts */
    @Override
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

    public enum EntityCreationType {
        IMMEDIATE, QUEUED, CHECK
    }
}
