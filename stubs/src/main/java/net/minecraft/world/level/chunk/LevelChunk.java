// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A view of one 16 by 16 column of the level's blocks; every chunk is loaded in full. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    @Override
    public ChunkPos m_7697_() {
        return pos;
    }

    /** getSections: 16 blocks high each, from the level's lowest */
    public LevelChunkSection[] m_7103_() {
        int count = (level.m_151558_() - level.m_141937_()) >> 4;
        LevelChunkSection[] sections = new LevelChunkSection[count];
        for (int i = 0; i < count; i++) {
            sections[i] = new LevelChunkSection(level, new BlockPos(pos.m_45604_(), level.m_141937_() + (i << 4), pos.m_45605_()));
        }
        return sections;
    }

    /** getSectionYFromSectionIndex */
    public int m_151568_(int index) {
        return (level.m_141937_() >> 4) + index;
    }

    /** getFullStatus */
    public FullChunkStatus m_287138_() {
        return FullChunkStatus.FULL;
    }

    /** getBlockEntity */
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

    public enum EntityCreationType {
        IMMEDIATE, QUEUED, CHECK
    }
}
