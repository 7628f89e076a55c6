package com.example.immortal_cultivation_mod.worldgen;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Gives a structure's floor solid ground: under each solid block of its bottom layers it fills the
 * open cells down to the terrain, grass as dirt and other floors as themselves (stone under floors
 * that are no full block). Plants, air and higher layers get nothing, and neither does a span of
 * water (a z range of the template) that a bridge crosses. A column is read only inside the
 * placement's box and ends at the first block that stands, a container too, which stays as it is;
 * a column that meets no ground above the world's bottom is not filled. It runs last in a
 * processor list, on the blocks as the others left them.
 */
public class SolidFoundationProcessor extends StructureProcessor {
    /** Floors in the bottom template layer, no span left open. */
    public static final SolidFoundationProcessor INSTANCE = new SolidFoundationProcessor(0, 0, 0);
    public static final Codec<SolidFoundationProcessor> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(SolidFoundationProcessor processor, DynamicOps<T> ops, T prefix) {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("floor_top", processor.floorTop);
            tag.m_128405_("gap_start", processor.gapStart);
            tag.m_128405_("gap_end", processor.gapEnd);
            return ops.mergeToPrimitive(prefix, NbtOps.f_128958_.convertTo(ops, tag));
        }

        @Override
        public <T> DataResult<Pair<SolidFoundationProcessor, T>> decode(DynamicOps<T> ops, T input) {
            Tag tag = ops.convertTo(NbtOps.f_128958_, input);
            return tag instanceof CompoundTag compound
                    ? DataResult.success(Pair.of(new SolidFoundationProcessor(compound.m_128451_("floor_top"),
                            compound.m_128451_("gap_start"), compound.m_128451_("gap_end")), ops.empty()))
                    : DataResult.error("Not a compound: " + tag);
        }
    };

    private final int floorTop;
    private final int gapStart;
    private final int gapEnd;

    /**
     * Floors stand in the template layers from 0 to floorTop; template z from gapStart up to, not
     * including, gapEnd spans water and gets no support.
     */
    public SolidFoundationProcessor(int floorTop, int gapStart, int gapEnd) {
        this.floorTop = floorTop;
        this.gapStart = gapStart;
        this.gapEnd = gapEnd;
    }

    /** Fills the open cells under a floor block just placed at pos, as a feature builds it; box may be null. */
    public static void fillBelow(WorldGenLevel level, BlockPos pos, BlockState state, BoundingBox box) {
        BlockState fill = fillState(level, pos, state);
        for (BlockPos cell : openColumn(level, pos, box, Set.of())) {
            level.m_7731_(cell, fill, 2);
        }
    }

    @Override
    public List<StructureTemplate.StructureBlockInfo> finalizeProcessing(ServerLevelAccessor level, BlockPos offset,
            BlockPos pos, List<StructureTemplate.StructureBlockInfo> originalBlockInfos,
            List<StructureTemplate.StructureBlockInfo> processedBlockInfos, StructurePlaceSettings settings) {
        Set<BlockPos> template = new HashSet<>();
        processedBlockInfos.forEach(info -> template.add(info.f_74675_()));
        List<StructureTemplate.StructureBlockInfo> result = new ArrayList<>(processedBlockInfos);
        int count = Math.min(originalBlockInfos.size(), processedBlockInfos.size());
        for (int index = 0; index < count; index++) {
            BlockPos local = originalBlockInfos.get(index).f_74675_();
            StructureTemplate.StructureBlockInfo placed = processedBlockInfos.get(index);
            if (local.m_123342_() > floorTop || local.m_123343_() >= gapStart && local.m_123343_() < gapEnd
                    || placed.f_74676_().m_60812_(level, placed.f_74675_()).m_83281_()) {
                continue;
            }
            BlockState fill = fillState(level, placed.f_74675_(), placed.f_74676_());
            for (BlockPos cell : openColumn(level, placed.f_74675_(), settings.getBoundingBox(), template)) {
                result.add(new StructureTemplate.StructureBlockInfo(cell, fill, null));
            }
        }
        return result;
    }

    @Override
    protected StructureProcessorType<?> m_6953_() {
        return ModWorldgen.SOLID_FOUNDATION.get();
    }

    /** Dirt under grass, the floor itself under a full block, else stone. */
    private static BlockState fillState(BlockGetter level, BlockPos pos, BlockState floor) {
        if (floor.m_60713_(Blocks.f_50440_)) {
            return Blocks.f_50493_.m_49966_();
        }
        return floor.m_60838_(level, pos) ? floor : Blocks.f_50069_.m_49966_();
    }

    /**
     * The open cells under the floor, top first, down to the first block that stands: none if the
     * column leaves the box or meets no ground. Cells the template fills count as ground.
     */
    private static List<BlockPos> openColumn(ServerLevelAccessor level, BlockPos floor, BoundingBox box,
            Set<BlockPos> template) {
        List<BlockPos> cells = new ArrayList<>();
        for (BlockPos cell = floor.m_7495_(); !template.contains(cell); cell = cell.m_7495_()) {
            if (box != null && !box.m_71051_(cell) || cell.m_123342_() < level.m_141937_()) {
                return List.of();
            }
            if (!level.m_8055_(cell).m_247087_()) {
                break;
            }
            cells.add(cell);
        }
        return cells;
    }
}
