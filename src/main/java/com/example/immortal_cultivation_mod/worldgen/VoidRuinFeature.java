/*
 * Builds a ruined circular platform on void stone, with a 7x7 dais, a CORE block, half of a
 * twelve-cell magic-circle pattern and broken pillars. All placement runs under one static lock.
 * placeLocked scans a column for the surface and snaps it to a 4-block grid. It needs void stone
 * under that surface, and it rejects the spot if a ruin remembered in the per-world map, or a CORE
 * block found by probing the level, lies within 500 blocks horizontally. The dais, pattern and
 * pillars are added, and the centre is remembered, only if the platform placed at least one block.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.block.custom.CircleType;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCircleBlock;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class VoidRuinFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Guards PLACED_RUINS_BY_WORLD, a plain HashMap, and makes the spacing check and rememberRuin
     * one step when several placements run at once.
     */
    private static final Object PLACEMENT_LOCK = new Object();
    /**
     * Keyed by world seed mixed with the identity of the server level, so each world and dimension
     * has its own list. Entries are never removed.
     */
    private static final Map<Long, List<BlockPos>> PLACED_RUINS_BY_WORLD = new HashMap<>();
    /**
     * Grid step used both to snap a candidate surface and to space the spacing-scan probes, so the
     * probes land on the same grid as ruin centres.
     */
    private static final int RUIN_SEARCH_GRID = 4;
    /**
     * Minimum horizontal distance in blocks between ruin centres; y is ignored in every distance
     * check.
     */
    private static final int MIN_RUIN_SPACING = 500;
    private static final BlockState FOUNDATION = Blocks.f_50735_.m_49966_();
    private static final BlockState RUNE = Blocks.f_50723_.m_49966_();
    private static final BlockState CORE = Blocks.f_152490_.m_49966_();
    /**
     * Twelve cells at offsets within -2..2 of the centre; a random six of them are placed.
     */
    private static final FormationCell[] TELEPORT_PATTERN = {
            new FormationCell(-1, -2, CircleType.ATTACK), new FormationCell(1, -2, CircleType.ATTACK),
            new FormationCell(-2, -1, CircleType.DEFENSE), new FormationCell(0, -1, CircleType.REGENERATION), new FormationCell(2, -1, CircleType.DEFENSE),
            new FormationCell(-1, 0, CircleType.REGENERATION), new FormationCell(1, 0, CircleType.REGENERATION),
            new FormationCell(-2, 1, CircleType.DEFENSE), new FormationCell(0, 1, CircleType.REGENERATION), new FormationCell(2, 1, CircleType.DEFENSE),
            new FormationCell(-1, 2, CircleType.ATTACK), new FormationCell(1, 2, CircleType.ATTACK),
    };

    public VoidRuinFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * Runs the whole placement while holding PLACEMENT_LOCK.
     */
    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        synchronized (PLACEMENT_LOCK) {
            return placeLocked(context);
        }
    }

    private boolean placeLocked(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        // Either search can return null: findSurface when the column holds no non-air block,
        // findAlignedSurface when no grid point within three rings sits on void stone.
        BlockPos initialSurface = findSurface(level, context.m_159777_());
        BlockPos surface = initialSurface == null ? null : findAlignedSurface(level, initialSurface);
        if (surface == null || !level.m_8055_(surface.m_7495_()).m_60713_(ModBlocks.VOID_STONE.get())) return false;

        // The seed fills the key's bits and the identity hash of m_6018_() is XORed into the upper
        // 32 bits, so the same seed in another level object gets a separate list.
        long worldKey = level.m_7328_() ^ ((long) System.identityHashCode(level.m_6018_()) << 32);
        if (hasRememberedRuin(worldKey, surface) || hasNearbyRuin(level, surface)) return false;

        // radius is 9 to 12; rotation is a quarter-turn count from 0 to 3, shared by the runes,
        // the circle pattern and the pillars.
        int radius = 9 + random.m_188503_(4);
        int rotation = random.m_188503_(4);
        boolean placed = placePlatform(level, surface, radius, rotation, random);
        if (!placed) return false;
        prepareFormationDais(level, surface);
        placeHalfBuiltTeleportPattern(level, surface.m_7494_(), rotation, random);
        placeBrokenPillars(level, surface, radius, rotation, random);
        rememberRuin(worldKey, surface);
        return true;
    }

    /**
     * Uses long arithmetic and an inclusive bound. Example: a ruin at x=0,z=0 and a centre at
     * x=300,z=400 give 90000 + 160000 = 250000 = 500², so the centre is rejected.
     */
    private static boolean hasRememberedRuin(long worldKey, BlockPos center) {
        List<BlockPos> ruins = PLACED_RUINS_BY_WORLD.get(worldKey);
        if (ruins == null) return false;
        long radiusSquared = (long) MIN_RUIN_SPACING * MIN_RUIN_SPACING;
        for (BlockPos ruin : ruins) {
            long dx = (long) ruin.m_123341_() - center.m_123341_();
            long dz = (long) ruin.m_123343_() - center.m_123343_();
            if (dx * dx + dz * dz <= radiusSquared) return true;
        }
        return false;
    }

    private static void rememberRuin(long worldKey, BlockPos center) {
        PLACED_RUINS_BY_WORLD.computeIfAbsent(worldKey, ignored -> new ArrayList<>()).add(center.m_7949_());
    }

    /**
     * Cells enter the disk when x²+z² ≤ r²+r. For r=10 that bound is 110; the outer ring covers
     * distances 80..110, the inner ring with radius 6 covers 26..46, spokes are the axes and
     * diagonals, and open floor needs distance < 81 plus a 58% roll.
     */
    private static boolean placePlatform(WorldGenLevel level, BlockPos center, int radius, int rotation, RandomSource random) {
        boolean placed = false;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int distance = x * x + z * z;
                if (distance > radius * radius + radius) continue;
                int innerRadius = Math.max(4, radius - 4);
                boolean outerRing = Math.abs(distance - radius * radius) <= radius * 2;
                boolean innerRing = Math.abs(distance - innerRadius * innerRadius) <= radius;
                boolean spokes = x == 0 || z == 0 || Math.abs(x) == Math.abs(z);
                // Because of the short-circuit, the floor roll is drawn only inside (r-1)², while
                // the broken roll is drawn for every disk cell; changing this order changes every
                // later random value.
                boolean survivingFloor = distance < (radius - 1) * (radius - 1) && random.m_188501_() < 0.58F;
                boolean broken = random.m_188501_() < (outerRing ? 0.19F : 0.11F);
                if ((outerRing || innerRing || spokes || survivingFloor) && !broken) {
                    BlockPos pos = center.m_7918_(x, 0, z);
                    // Cells whose current state fails m_247087_ are left as they are and get no
                    // support fill.
                    if (!level.m_8055_(pos).m_247087_()) continue;
                    // Example: x=3, z=0, rotation 0 gives 3 % 3 == 0, so that spoke cell is a
                    // RUNE; rotation 1 shifts which cells get one.
                    BlockState state = spokes || innerRing
                            ? ((Math.abs(x) + Math.abs(z) + rotation) % 3 == 0 ? RUNE : FOUNDATION)
                            : FOUNDATION;
                    level.m_7731_(pos, state, 2);
                    // Each platform cell gets a support column below it through
                    // SolidFoundationProcessor.fillBelow, with null as the last argument.
                    SolidFoundationProcessor.fillBelow(level, pos, state, null);
                    placed = true;
                }
            }
        }
        return placed;
    }

    /**
     * Overwrites all 49 cells with no replaceability check. The border ring and the centre cross
     * get RUNE and the rest FOUNDATION; the centre is then replaced by CORE, the block that
     * hasNearbyRuin scans for.
     */
    private static void prepareFormationDais(WorldGenLevel level, BlockPos center) {
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                int edge = Math.max(Math.abs(x), Math.abs(z));
                BlockState state = edge == 3 || x == 0 || z == 0 ? RUNE : FOUNDATION;
                BlockPos floor = center.m_7918_(x, 0, z);
                level.m_7731_(floor, state, 2);
                SolidFoundationProcessor.fillBelow(level, floor, state, null);
            }
        }
        level.m_7731_(center, CORE, 2);
    }

    private static void placeHalfBuiltTeleportPattern(WorldGenLevel level, BlockPos center, int rotation, RandomSource random) {
        level.m_7731_(center,
                com.example.immortal_cultivation_mod.magicritual.block.ModBlocks.MAGIC_CENTER_BLOCK.get()
                        .m_49966_(), 2);

        // A Fisher–Yates shuffle of the indices 0..11 driven by the feature's random, so the first
        // six shuffled indices pick the half of the pattern that is built.
        int[] order = new int[TELEPORT_PATTERN.length];
        for (int index = 0; index < order.length; index++) order[index] = index;
        for (int index = order.length - 1; index > 0; index--) {
            int swapWith = random.m_188503_(index + 1);
            int swapped = order[index];
            order[index] = order[swapWith];
            order[swapWith] = swapped;
        }

        for (int index = 0; index < TELEPORT_PATTERN.length / 2; index++) {
            FormationCell cell = TELEPORT_PATTERN[order[index]];
            // Example: with rotation 1 the cell (1,-2) maps to offset (2,0,1).
            BlockPos offset = rotate(cell.x(), cell.z(), rotation);
            BlockState circle = com.example.immortal_cultivation_mod.magicritual.block.ModBlocks.MAGIC_CIRCLE_BLOCK.get()
                    .m_49966_().m_61124_(MagicCircleBlock.CIRCLE_TYPE, cell.type());
            level.m_7731_(center.m_121955_(offset), circle, 2);
        }
    }

    /**
     * Quarter turns about the centre; masking with 3 keeps any int in the range 0..3.
     */
    private static BlockPos rotate(int x, int z, int rotation) {
        return switch (rotation & 3) {
            case 1 -> new BlockPos(-z, 0, x);
            case 2 -> new BlockPos(-x, 0, -z);
            case 3 -> new BlockPos(z, 0, -x);
            default -> new BlockPos(x, 0, z);
        };
    }

    private static BlockPos findSurface(WorldGenLevel level, BlockPos origin) {
        // The scan starts at y 120, or at the origin's y if that is higher, capped two below
        // m_151558_(). It returns the cell above the first non-air block going down, or null if it
        // reaches one above the minimum height.
        int top = Math.min(level.m_151558_() - 2, Math.max(origin.m_123342_(), 120));
        int bottom = level.m_141937_() + 1;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(origin.m_123341_(), top, origin.m_123343_());
        for (int y = top; y >= bottom; y--) {
            cursor.m_142448_(y);
            if (!level.m_8055_(cursor).m_60795_()) return cursor.m_7494_().m_7949_();
        }
        return null;
    }

    private static BlockPos findAlignedSurface(WorldGenLevel level, BlockPos near) {
        // Rounds to the nearest multiple of 4 with ties going up. Example: x=-3 gives
        // floorDiv(-1,4)*4 = -4, and x=6 gives 8.
        int alignedX = Math.floorDiv(near.m_123341_() + RUIN_SEARCH_GRID / 2, RUIN_SEARCH_GRID) * RUIN_SEARCH_GRID;
        int alignedZ = Math.floorDiv(near.m_123343_() + RUIN_SEARCH_GRID / 2, RUIN_SEARCH_GRID) * RUIN_SEARCH_GRID;
        for (int ring = 0; ring <= 3; ring++) {
            for (int gridX = -ring; gridX <= ring; gridX++) {
                for (int gridZ = -ring; gridZ <= ring; gridZ++) {
                    // For ring > 0, interior points were visited by smaller rings, so only the
                    // perimeter is tried. That gives at most 1+8+16+24 = 49 candidates, up to 12
                    // blocks out per axis.
                    if (ring > 0 && Math.abs(gridX) != ring && Math.abs(gridZ) != ring) continue;
                    BlockPos candidate = findSurface(level, new BlockPos(
                            alignedX + gridX * RUIN_SEARCH_GRID, near.m_123342_(), alignedZ + gridZ * RUIN_SEARCH_GRID));
                    if (candidate != null && level.m_8055_(candidate.m_7495_()).m_60713_(ModBlocks.VOID_STONE.get())) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    private static boolean hasNearbyRuin(WorldGenLevel level, BlockPos center) {
        // Only the minimum corner is snapped down to the grid, so the probes fall on multiples of
        // 4 like the aligned ruin centres. Points outside the 500-block disk, or failing m_46805_,
        // are skipped.
        int minX = Math.floorDiv(center.m_123341_() - MIN_RUIN_SPACING, RUIN_SEARCH_GRID) * RUIN_SEARCH_GRID;
        int minZ = Math.floorDiv(center.m_123343_() - MIN_RUIN_SPACING, RUIN_SEARCH_GRID) * RUIN_SEARCH_GRID;
        int maxX = center.m_123341_() + MIN_RUIN_SPACING;
        int maxZ = center.m_123343_() + MIN_RUIN_SPACING;
        int radiusSquared = MIN_RUIN_SPACING * MIN_RUIN_SPACING;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

        for (int x = minX; x <= maxX; x += RUIN_SEARCH_GRID) {
            for (int z = minZ; z <= maxZ; z += RUIN_SEARCH_GRID) {
                int dx = x - center.m_123341_();
                int dz = z - center.m_123343_();
                if (dx * dx + dz * dz > radiusSquared) continue;
                probe.m_122178_(x, center.m_123342_(), z);
                if (!level.m_46805_(probe)) continue;
                // Each probe checks nine cells, from the WORLD_SURFACE_WG height (capped one below
                // m_151558_()) down eight, for the block of CORE.
                int top = Math.min(level.m_151558_() - 1, level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z));
                int bottom = Math.max(level.m_141937_(), top - 8);
                for (int y = top; y >= bottom; y--) {
                    probe.m_122178_(x, y, z);
                    if (level.m_8055_(probe).m_60713_(CORE.m_60734_())) return true;
                }
            }
        }
        return false;
    }

    private static void placeBrokenPillars(WorldGenLevel level, BlockPos center, int radius, int rotation, RandomSource random) {
        // There are eight anchors: four corners at edge = max(5, r-2) and four axis points at the
        // full radius. Each one is skipped on a 32% roll.
        int edge = Math.max(5, radius - 2);
        int[][] anchors = {{edge, edge}, {-edge, edge}, {-edge, -edge}, {edge, -edge},
                {0, radius}, {radius, 0}, {0, -radius}, {-radius, 0}};
        for (int index = 0; index < anchors.length; index++) {
            if (random.m_188501_() < 0.32F) continue;
            // Adding rotation*2 and masking with 7 shifts where the anchor sequence starts; it is
            // a permutation, so each anchor is still visited at most once.
            int[] anchor = anchors[(index + rotation * 2) & 7];
            // Heights run from 4 to 9. A pillar stops early at the first cell that fails
            // m_247087_, so only an uninterrupted pillar gets its RUNE top.
            int height = 4 + random.m_188503_(6);
            for (int y = 1; y <= height; y++) {
                BlockPos pos = center.m_7918_(anchor[0], y, anchor[1]);
                if (!level.m_8055_(pos).m_247087_()) break;
                level.m_7731_(pos, y == height ? RUNE : FOUNDATION, 2);
            }
        }
    }

    private record FormationCell(int x, int z, CircleType type) {
    }
}
