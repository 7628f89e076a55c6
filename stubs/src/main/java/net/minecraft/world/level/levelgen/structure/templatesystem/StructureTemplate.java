// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** A saved piece of a world. The stand-in reads no structure files, so its templates hold no blocks. */
public class StructureTemplate {
    /** A block of a template, at its position in the template or in the world. */
    public record StructureBlockInfo(BlockPos f_74675_, BlockState f_74676_, CompoundTag f_74677_) {
    }

    /** save: the template's palette and blocks, none here */
    public CompoundTag m_74618_(CompoundTag tag) {
        tag.m_128365_("palette", new ListTag());
        tag.m_128365_("blocks", new ListTag());
        return tag;
    }

    /** placeInWorld: false, as for any template without blocks */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos offset, BlockPos pos, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        return false;
    }

    /** calculateRelativePosition: the template position mirrored, then turned about the origin */
    public static BlockPos m_74563_(StructurePlaceSettings settings, BlockPos pos) {
        int x = pos.m_123341_();
        int z = pos.m_123343_();
        switch (settings.getMirror()) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> { }
        }
        return switch (settings.getRotation()) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, pos.m_123342_(), -x);
            case CLOCKWISE_90 -> new BlockPos(-z, pos.m_123342_(), x);
            case CLOCKWISE_180 -> new BlockPos(-x, pos.m_123342_(), -z);
            default -> new BlockPos(x, pos.m_123342_(), z);
        };
    }

    /**
     * Forge's processBlockInfos: each block moved into the world and through every processor, then
     * the whole list through every processor's finalizeProcessing.
     */
    public static List<StructureBlockInfo> processBlockInfos(ServerLevelAccessor level, BlockPos offset, BlockPos pos,
            StructurePlaceSettings settings, List<StructureBlockInfo> blockInfos, StructureTemplate template) {
        List<StructureBlockInfo> originals = new ArrayList<>();
        List<StructureBlockInfo> processed = new ArrayList<>();
        for (StructureBlockInfo info : blockInfos) {
            StructureBlockInfo placed = new StructureBlockInfo(m_74563_(settings, info.f_74675_()).m_121955_(offset),
                    info.f_74676_(), info.f_74677_() == null ? null : info.f_74677_().m_6426_());
            for (Iterator<StructureProcessor> it = settings.getProcessors().iterator(); placed != null && it.hasNext(); ) {
                placed = it.next().process(level, offset, pos, info, placed, settings, template);
            }
            if (placed != null) {
                originals.add(info);
                processed.add(placed);
            }
        }
        for (StructureProcessor processor : settings.getProcessors()) {
            processed = processor.finalizeProcessing(level, offset, pos, originals, processed, settings);
        }
        return processed;
    }
}
