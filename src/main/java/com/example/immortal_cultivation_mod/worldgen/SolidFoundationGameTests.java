/*
 * Exercises SolidFoundationProcessor through StructureTemplate.processBlockInfos and through real
 * template placement, then checks either the returned block list or the level itself. Each test
 * prepares open columns and terrain in the test area, builds StructurePlaceSettings that carry the
 * processor (directly or from the mod's registered processor lists), and asserts on entry counts,
 * positions and states. The first three tests use tiny inline templates whose expected sizes can
 * be worked out by hand. The last two read the registered processor lists and the tomb1 template.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class SolidFoundationGameTests {
    /**
     * Builds one template entry at local (x, y, z) with the block's m_49966_ state and a null NBT
     * tag, so small templates can be written inline.
     */
    private static StructureTemplate.StructureBlockInfo block(int x, int y, int z, Block block) {
        return new StructureTemplate.StructureBlockInfo(new BlockPos(x, y, z), block.m_49966_(), null);
    }

    /**
     * Four-entry template: a floor cell at (0,0,0) with an air cell above it, a cell at (1,0,0)
     * and a cell raised to (2,4,0). Only the column under (0,0,0) has a gap down to terrain, so
     * the output should grow by exactly three entries, all in that column.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void foundationFillsDownToTerrainAndLeavesRoomsAndDecorationsOpen(GameTestHelper helper) {
        BlockPos base = helper.m_177449_(new BlockPos(1, 5, 1));
        helper.m_177107_(1, 1, 1, Blocks.f_50069_);
        // y=2..4 are cleared between the terrain cell at y=1 and the floor at y=5 (base), giving
        // the three-cell gap that the size check below counts on.
        for (int y = 2; y < 5; y++) {
            helper.m_177107_(1, y, 1, Blocks.f_50016_);
        }

        List<StructureTemplate.StructureBlockInfo> original = List.of(
                block(0, 0, 0, Blocks.f_50440_),
                block(0, 1, 0, Blocks.f_50016_),
                block(1, 0, 0, Blocks.f_50034_),
                block(2, 4, 0, Blocks.f_50705_));
        StructurePlaceSettings settings = new StructurePlaceSettings().m_74383_(SolidFoundationProcessor.INSTANCE);
        // base is passed as both position and pivot, and no template object is given; the
        // assertions inspect this returned list rather than the level.
        List<StructureTemplate.StructureBlockInfo> placed = StructureTemplate.processBlockInfos(
                helper.m_177100_(), base, base, settings, original, null);

        // 4 original entries plus 3 support entries gives 7.
        helper.m_246336_(placed.size() == original.size() + 3,
                "Exactly the three empty blocks below the floor receive support");
        for (int y = 2; y < 5; y++) {
            BlockPos p = helper.m_177449_(new BlockPos(1, y, 1));
            // Each of the three gap cells must appear in the output with the state that the
            // message describes as solid dirt.
            helper.m_246336_(placed.stream().anyMatch(info -> info.f_74675_().equals(p)
                            && info.f_74676_().m_60713_(Blocks.f_50493_)),
                    "Grass foundations extend as solid dirt");
        }
        // The air entry directly above the floor must survive processing unchanged.
        helper.m_246336_(placed.stream().anyMatch(info -> info.f_74675_().equals(base.m_7494_())
                        && info.f_74676_().m_60795_()),
                "Room air is preserved");
        // Added support entries all share base's x, so only the originals at local x=1 and x=2
        // differ; a count of 2 shows neither of them gained a column.
        helper.m_246336_(placed.stream().filter(info -> info.f_74675_().m_123341_() != base.m_123341_()).count() == 2L,
                "Plants and roof overhangs create no support columns");
        helper.m_177412_();
    }

    /**
     * Loops over all 4 rotations and all 3 mirror values, 12 placements in all, each with a fresh
     * origin setup and a processor built with (1, 1, 2).
     */
    @GameTest(m_177046_ = "fate_test")
    public static void bridgeBanksAreSupportedAndTheWaterPassageSurvivesEveryTransform(GameTestHelper helper) {
        // Only the two land-bank columns may be extended, whatever the transform.
        for (Rotation rotation : Rotation.values()) {
            for (Mirror mirror : Mirror.values()) {
            BlockPos origin = helper.m_177449_(new BlockPos(3, 5, 3));
            StructurePlaceSettings settings = new StructurePlaceSettings()
                    .m_74379_(rotation)
                    .m_74377_(mirror)
                    .m_74383_(new SolidFoundationProcessor(1, 1, 2));
            // Three cells: one at (0,0,0) and two at y=1. Under the expected result, the first and
            // third columns are extended and the middle one, at (0,1,1), stays open.
            List<StructureTemplate.StructureBlockInfo> original = List.of(
                    block(0, 0, 0, Blocks.f_50069_),
                    block(0, 1, 1, Blocks.f_50069_),
                    block(0, 1, 2, Blocks.f_50069_));
            List<BlockPos> terrain = new ArrayList<>();
            for (StructureTemplate.StructureBlockInfo local : original) {
                // World positions are derived through the same settings as the processing call, so
                // the prepared gaps follow every rotation and mirror.
                BlockPos world = StructureTemplate.m_74563_(settings, local.f_74675_()).m_121955_(origin);
                // Three open cells, then terrain at depth 4 under each entry, so any extended
                // column adds exactly three entries.
                for (int depth = 1; depth <= 3; depth++) {
                    helper.m_177100_().m_7731_(world.m_6625_(depth), Blocks.f_50016_.m_49966_(), 2);
                }
                helper.m_177100_().m_7731_(world.m_6625_(4), Blocks.f_50069_.m_49966_(), 2);
                terrain.add(world);
            }

            List<StructureTemplate.StructureBlockInfo> placed = StructureTemplate.processBlockInfos(
                    helper.m_177100_(), origin, origin, settings, original, null);
            // 3 original entries plus 2 columns of 3 gives 9.
            helper.m_246336_(placed.size() == 9,
                    "Only two land-bank columns are extended, through rotation and mirroring");
            for (int depth = 1; depth <= 3; depth++) {
                // terrain.get(1) is the world position of the middle entry, (0,1,1), whose column
                // must stay open at all three depths.
                BlockPos open = terrain.get(1).m_6625_(depth);
                helper.m_246336_(placed.stream().noneMatch(info -> info.f_74675_().equals(open)),
                        "Bridge water span is never filled");
            }
            }
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void foundationRespectsChunkBoundsAndExistingContainers(GameTestHelper helper) {
        // Below base one cell is cleared and the next cell down gets the block the messages call a
        // chest, so at most one support cell fits.
        BlockPos base = helper.m_177449_(new BlockPos(1, 5, 1));
        helper.m_177100_().m_7731_(base.m_7495_(), Blocks.f_50016_.m_49966_(), 2);
        helper.m_177100_().m_7731_(base.m_6625_(2), Blocks.f_50087_.m_49966_(), 2);
        // The bounding box is a single x/z column at base, running from the level's lowest y up to
        // base y + 4; the entry at local x=1 falls outside it.
        BoundingBox box = new BoundingBox(base.m_123341_(), helper.m_177100_().m_141937_(),
                base.m_123343_(), base.m_123341_(), base.m_123342_() + 4, base.m_123343_());
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .m_74381_(box)
                .m_74383_(SolidFoundationProcessor.INSTANCE);
        List<StructureTemplate.StructureBlockInfo> original = List.of(
                block(0, 0, 0, Blocks.f_50222_),
                block(1, 0, 0, Blocks.f_50222_));

        List<StructureTemplate.StructureBlockInfo> placed = StructureTemplate.processBlockInfos(
                helper.m_177100_(), base, base, settings, original, null);
        // Expects both original entries plus a single fill at base minus one.
        helper.m_246336_(placed.size() == 3,
                "Only the in-chunk foundation column is read and extended");
        // The final entry in the list must be the cell just below base, so the fill stops above
        // the chest.
        helper.m_246336_(GameApi.getLast(placed).f_74675_().equals(base.m_7495_()),
                "Filling stops before an existing container");
        helper.m_246336_(helper.m_177100_().m_8055_(base.m_6625_(2)).m_60713_(Blocks.f_50087_),
                "The existing chest is preserved");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void allTemplateProcessorListsIncludeSolidFoundations(GameTestHelper helper) {
        // Every listed processor list must exist in the registry, and the entry that
        // GameApi.getLast returns from its processors must be a SolidFoundationProcessor.
        Registry<StructureProcessorList> registry = GameApi.registryAccess(helper.m_177100_()).m_175515_(Registries.f_257011_);
        for (String id : List.of(
                "bridge1_ignore_air",
                "cave_railing",
                "daoist_temple_ignore_air",
                "dead_ruin1_clear_terrain",
                "hotel1_clear_terrain",
                "house1_clear_terrain",
                "small_sect1_ignore_air",
                "small_shrine_clear_terrain",
                "tomb1_ignore_air",
                "tomb2_preserve_ground")) {
            StructureProcessorList processors = registry.m_7745_(new ResourceLocation("immortal_cultivation_mod", id));
            helper.m_246336_(processors != null
                            && GameApi.getLast(processors.m_74425_())
                            instanceof SolidFoundationProcessor,
                    "Every structure family finishes placement with solid foundations: " + id);
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void realTombTemplatePlacesSolidFoundationsUnderSlabsAndStairs(GameTestHelper helper) {
        // Loads the real tomb1 template, rotates it clockwise by 90 degrees and adds each
        // processor from tomb1_ignore_air to the settings in list order.
        ResourceLocation id = new ResourceLocation("immortal_cultivation_mod", "tomb1");
        StructureTemplate template = helper.m_177100_().m_215082_().m_230359_(id);
        StructurePlaceSettings settings = new StructurePlaceSettings().m_74379_(Rotation.CLOCKWISE_90);
        StructureProcessorList processors = GameApi.registryAccess(helper.m_177100_())
                .m_175515_(Registries.f_257011_)
                .m_7745_(new ResourceLocation("immortal_cultivation_mod", "tomb1_ignore_air"));
        processors.m_74425_().forEach(settings::m_74383_);

        BlockPos origin = helper.m_177449_(new BlockPos(5, 6, 1));
        // The bottom layer is read from the template's serialized NBT; "state" indexes into the
        // palette.
        CompoundTag nbt = template.m_74618_(new CompoundTag());
        ListTag blocks = nbt.m_128437_("blocks", Tag.TAG_COMPOUND);
        ListTag palette = nbt.m_128437_("palette", Tag.TAG_COMPOUND);
        List<BlockPos> bases = new ArrayList<>();
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag blockTag = blocks.m_128728_(i);
            ListTag coordinates = blockTag.m_128437_("pos", Tag.TAG_INT);
            // Only bottom-layer entries (local y = 0) whose palette name is not minecraft:air
            // count as floor cells that need support.
            if (coordinates.m_128763_(1) != 0) {
                continue;
            }
            String name = palette.m_128728_(blockTag.m_128451_("state")).m_128461_("Name");
            if (name.equals("minecraft:air")) {
                continue;
            }
            BlockPos local = new BlockPos(coordinates.m_128763_(0), 0, coordinates.m_128763_(2));
            // The world position uses the same rotated settings and origin as the placement below,
            // so the prepared columns line up with the placed floor.
            BlockPos base = StructureTemplate.m_74563_(settings, local).m_121955_(origin);
            bases.add(base);
            // Clears the floor cell and four cells under it, then puts terrain at depth 5, leaving
            // a four-cell gap under every floor cell.
            for (int d = 0; d < 5; d++) {
                helper.m_177100_().m_7731_(base.m_6625_(d), Blocks.f_50016_.m_49966_(), 2);
            }
            helper.m_177100_().m_7731_(base.m_6625_(5), Blocks.f_50069_.m_49966_(), 2);
        }
        // More than 20 non-air bottom cells confirms that the template really contains the slab
        // and stair floor this test targets.
        helper.m_246336_(bases.size() > 20,
                "The actual tomb includes its slab and stair foundation cells");
        // Places the full template with flag 2 and asserts that the call returns true.
        helper.m_246336_(template.m_230328_(helper.m_177100_(), origin, origin, settings,
                        helper.m_177100_().f_46441_, 2),
                "Real template placement succeeds");
        for (BlockPos base : bases) {
            // Depths 1 to 4 are exactly the prepared gap; each cell must pass the m_60838_ check,
            // which the failure message treats as continuous support.
            for (int d = 1; d < 5; d++) {
                BlockPos below = base.m_6625_(d);
                helper.m_246336_(helper.m_177100_().m_8055_(below)
                                .m_60838_(helper.m_177100_(), below),
                        "Actual floor " + helper.m_177100_().m_8055_(base)
                                + " needs continuous support at " + below);
            }
        }
        helper.m_177412_();
    }
}
