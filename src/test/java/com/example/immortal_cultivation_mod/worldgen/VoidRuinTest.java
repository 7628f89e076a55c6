/*
 * Checks the void ruin feature by building ground on the host's server level and calling the
 * feature's place method directly beside it, then reading its boolean result and the blocks it
 * set. Each call lays a stone floor and, if asked, a short void stone pillar. The first test's
 * calls share one level, so their order matters: the refusal at 31400 depends on the ruin already
 * placed at 31000. The second test runs the foundation game tests.
 */
package com.example.immortal_cultivation_mod.worldgen;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCircleBlock;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * The void ruins: world generation's place call, which the stand-in never makes itself, is made on
 * the server's level through the registered feature, over stone ground with void stone at one
 * spot; the first commit's game tests check the foundations under structures.
 */
class VoidRuinTest {
    private static final StandInLauncher HOST = StandInLauncher.start();

    /** Stone ground at y 60 around x, with a void stone pillar up to (x, 64, 0) if asked; then the place call beside it. */
    private static boolean generate(ServerLevel level, int x, boolean voidStone) {
        // A 29 by 29 stone floor at y 60, from x-14 to x+14 and z -14 to 14; floors 400 or more
        // blocks apart never overlap.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(x - 14, 60, -14), new BlockPos(x + 14, 60, 14))) {
            level.m_46597_(pos, Blocks.f_50069_.m_49966_());
        }
        // Four void stone blocks, y 61 to 64, in the column at z 0; when voidStone is false the
        // loop body never runs.
        for (int y = 61; voidStone && y <= 64; y++) {
            level.m_46597_(new BlockPos(x, y, 0), ModBlocks.VOID_STONE.get().m_49966_());
        }
        // The origin (x+1, 0, 1) sits next to the pillar at y 0, so the feature must find the void
        // stone from there. The random seed is x, so each call repeats exactly, and null is passed
        // where a generator would go.
        return ModWorldgen.VOID_RUIN.get().m_142674_(new FeaturePlaceContext<>(Optional.empty(), level, null,
                RandomSource.m_216335_(x), new BlockPos(x + 1, 0, 1), NoneFeatureConfiguration.f_67816_));
    }

    @Test
    void aRuinRisesOnVoidStoneWithItsFoundationAndNoOtherWithin500Blocks() {
        ServerLevel level = HOST.server.m_129783_();
        assertFalse(generate(level, 30000, false), "no ruin without void stone");

        assertTrue(generate(level, 31000, true));
        // The pillar tops out at y 64, so the core is expected just above it at 65, with the magic
        // center one higher at 66.
        assertTrue(level.m_8055_(new BlockPos(31000, 65, 0)).m_60713_(Blocks.f_152490_), "the dais's core");
        assertTrue(level.m_8055_(new BlockPos(31000, 66, 0)).m_60713_(
                com.example.immortal_cultivation_mod.magicritual.block.ModBlocks.MAGIC_CENTER_BLOCK.get()));
        int circles = 0;
        // A 5 by 5 square at y 66 centred on the magic center, 25 positions, of which exactly six
        // must carry the circle type property.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(30998, 66, -2), new BlockPos(31002, 66, 2))) {
            if (level.m_8055_(pos).m_61138_(MagicCircleBlock.CIRCLE_TYPE)) circles++;
        }
        assertEquals(6, circles, "half of the twelve circles");
        // 7 by 4 by 7 = 196 positions, from just above the floor to just under the core, and each
        // must fail that check.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(30997, 61, -3), new BlockPos(31003, 64, 3))) {
            assertFalse(level.m_8055_(pos).m_60795_(), "the dais stands on solid ground down to the stone");
        }

        // 31400 is 400 blocks from the ruin at 31000, under the 500 in the test's name. 31600 is
        // 600 away from it and only 200 from 31400, which does not count because no ruin was
        // placed there.
        assertFalse(generate(level, 31400, true), "400 blocks on is too near");
        assertTrue(generate(level, 31600, true), "600 blocks on is not");
    }

    @Test
    void foundationsFillToTheTerrainWithinTheirBoxAndSpareWaterAndPlants() {
        // Three foundation game tests run in one call through the shared helper.
        run(SolidFoundationGameTests::foundationFillsDownToTerrainAndLeavesRoomsAndDecorationsOpen,
                SolidFoundationGameTests::bridgeBanksAreSupportedAndTheWaterPassageSurvivesEveryTransform,
                SolidFoundationGameTests::foundationRespectsChunkBoundsAndExistingContainers);
    }
}
