// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;

/** Changes a template's blocks as they are placed: each block, then the whole list. */
public abstract class StructureProcessor {
    /** Forge's process: the block as it is to be placed, or null to leave it out; a plain processor keeps it */
    public StructureTemplate.StructureBlockInfo process(LevelReader level, BlockPos offset, BlockPos pos,
            StructureTemplate.StructureBlockInfo blockInfo, StructureTemplate.StructureBlockInfo relativeBlockInfo,
            StructurePlaceSettings settings, StructureTemplate template) {
        return relativeBlockInfo;
    }

    /** finalizeProcessing: the whole list after every block was processed; a plain processor keeps it */
    public List<StructureTemplate.StructureBlockInfo> finalizeProcessing(ServerLevelAccessor level, BlockPos offset,
            BlockPos pos, List<StructureTemplate.StructureBlockInfo> originalBlockInfos,
            List<StructureTemplate.StructureBlockInfo> processedBlockInfos, StructurePlaceSettings settings) {
        return processedBlockInfos;
    }

    /** getType */
    protected abstract StructureProcessorType<?> m_6953_();
}
