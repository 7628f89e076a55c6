/*
 * Turns connected player-built blocks around a core into a portable ship structure, and back
 * again. capture flood-fills outward from the core inside a tier-sized cube, checks the block
 * counts and door halves, and records each block relative to the core. encode packs those blocks
 * into an NBT tag built from a palette and long values, and decode reads either that packed layout
 * or the older per-block list. captureAndActivate and captureAndMinimize each run capture, then
 * either spawn a ship entity or give the player a ship item, and only after that remove the
 * captured blocks from the world. The remaining helpers build a fixed low-tier blueprint, move
 * structures on and off items, and rotate offsets about the vertical axis.
 */
package com.example.immortal_cultivation_mod.lingzhou;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

public final class LingzhouShipData {
    /**
     * Key under the item's custom data that holds the structure compound; setStructureOnItem and
     * structureFromItem both read and write only this key.
     */
    public static final String ITEM_STRUCTURE_TAG = "LingzhouStructure";
    public static final String BLOCKS_TAG = "Blocks";
    /**
     * Present only in the packed layout; decode checks for it as a long array to choose between
     * the packed and the legacy list format.
     */
    public static final String PACKED_BLOCKS_TAG = "PackedBlocks";
    private static final String PALETTE_TAG = "Palette";
    private static final String BLOCK_ENTITIES_TAG = "BlockEntities";
    /**
     * Upper limit on blocks taken by one capture (2^17). capture checks it after adding a block,
     * so the failure happens when the 131,073rd block is selected.
     */
    public static final int MAX_CAPTURED_BLOCKS = 131_072;
    /**
     * Block tag whose members isCompatible rejects, so such blocks are never captured and the
     * flood fill never passes through them.
     */
    public static final TagKey<Block> BLACKLIST =
            TagKey.m_203882_(
                    Registries.f_256747_, new ResourceLocation("immortal_cultivation_mod", "lingzhou_block_blacklist"));
    /**
     * Cached copy of the six directions, reused by the flood fill and the exposed-face checks
     * instead of building a new array each time.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private LingzhouShipData() {
    }

    /**
     * Captures the structure and turns it into a live ship entity. The world blocks are removed
     * only after the entity has been created, set up, activated and added to the level, so any
     * failure before that leaves the build untouched.
     */
    public static void captureAndActivate(ServerLevel level, BlockPos corePos, LingzhouCoreBlockEntity core,
            ServerPlayer player) {
        CaptureResult result = capture(level, corePos, core.tier());
        // On failure the error key picks the translation and detail fills its argument, e.g.
        // too_large with 131072.
        if (!result.success()) {
            player.m_5661_(Component.m_237110_(
                    "message.immortal_cultivation_mod.lingzhou." + result.error(), result.detail()), true);
            return;
        }

        LingzhouShipEntity ship = ModEntities.LINGZHOU_SHIP.get().m_20615_(level);
        if (ship == null) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.create_failed"), true);
            return;
        }
        ship.setStructure(result.structure());
        ship.claim(player);
        // When activation is refused this returns without its own message and before the entity is
        // added, so the created entity is dropped and no world blocks are touched.
        if (!ship.activateCore(player)) {
            return;
        }
        // Centres the entity on the core's column in x and z but keeps the core's integer y, with
        // a yaw of zero, so local offsets line up with the captured grid.
        ship.m_6034_(corePos.m_123341_() + 0.5D, corePos.m_123342_(), corePos.m_123343_() + 0.5D);
        ship.m_146922_(0.0F);
        if (!level.m_7967_(ship)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.create_failed"), true);
            return;
        }

        // All block entities are removed in one full pass before any block state is changed.
        for (ShipBlock block : result.blocks()) {
            level.m_46747_(corePos.m_121955_(block.localPos()));
        }
        // The same flag value is used for every replacement.
        int removalFlags = 50;
        for (ShipBlock block : result.blocks()) {
            level.m_7731_(corePos.m_121955_(block.localPos()), Blocks.f_50016_.m_49966_(), removalFlags);
        }
        // Local positions gathered into a set so the neighbour check below runs in constant time
        // per lookup.
        Set<BlockPos> localPositions = new HashSet<>(result.blocks().size() * 2);
        for (ShipBlock block : result.blocks()) {
            localPositions.add(block.localPos());
        }
        // A position is exposed when at least one of its six neighbours is not part of the ship.
        // Only those positions get a neighbour update, because an interior block's neighbours were
        // all removed too. For example, in a solid 3x3x3 cube only the centre block is skipped.
        for (ShipBlock block : result.blocks()) {
            boolean exposed = false;
            for (Direction direction : DIRECTIONS) {
                if (!localPositions.contains(block.localPos().m_121945_(direction))) {
                    exposed = true;
                    break;
                }
            }
            if (exposed) {
                level.m_46672_(corePos.m_121955_(block.localPos()), Blocks.f_50016_);
            }
        }
        // Closes whatever menu the player has open after the blocks under it have been removed.
        player.m_6915_();
        player.m_5661_(Component.m_237110_(
                "message.immortal_cultivation_mod.lingzhou.activated", result.blocks().size()), true);
    }

    /**
     * Like captureAndActivate, but stores the structure in an item instead of spawning an entity.
     * The removal sequence is the same: block entities first, then states, then updates for
     * exposed positions only.
     */
    public static void captureAndMinimize(ServerLevel level, BlockPos corePos, LingzhouCoreBlockEntity core,
            ServerPlayer player) {
        CaptureResult result = capture(level, corePos, core.tier());
        if (!result.success()) {
            player.m_5661_(Component.m_237110_(
                    "message.immortal_cultivation_mod.lingzhou." + result.error(), result.detail()), true);
            return;
        }
        // Clears the anchored flag on the core's saved data so the item does not carry it. This
        // changes the tags inside result.blocks, but the structure capture already encoded holds
        // copies, so the structure has to be encoded again below rather than reusing
        // result.structure().
        for (ShipBlock block : result.blocks()) {
            if (block.state().m_60734_() instanceof LingzhouCoreBlock && block.blockEntityTag() != null) {
                block.blockEntityTag().m_128379_("LingzhouAnchored", false);
            }
        }
        CompoundTag portable = encode(core.tier(), result.blocks());
        for (ShipBlock block : result.blocks()) {
            level.m_46747_(corePos.m_121955_(block.localPos()));
        }
        int removalFlags = 50;
        for (ShipBlock block : result.blocks()) {
            level.m_7731_(corePos.m_121955_(block.localPos()), Blocks.f_50016_.m_49966_(), removalFlags);
        }
        Set<BlockPos> localPositions = new HashSet<>(result.blocks().size() * 2);
        for (ShipBlock block : result.blocks()) { localPositions.add(block.localPos()); }
        for (ShipBlock block : result.blocks()) {
            for (Direction direction : DIRECTIONS) {
                if (!localPositions.contains(block.localPos().m_121945_(direction))) {
                    level.m_46672_(corePos.m_121955_(block.localPos()), Blocks.f_50016_);
                    break;
                }
            }
        }
        // The item goes into the inventory when there is room; otherwise it is dropped at the
        // player.
        ItemStack item = createShipItem(portable);
        if (!player.m_150109_().m_36054_(item)) {
            player.m_36176_(item, false);
        }
        player.m_6915_();
        player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.minimized"), true);
    }

    /**
     * Breadth-first flood fill over the six face neighbours, starting at the core and limited to a
     * cube of tier.dimension() blocks. For example, dimension 9 gives half 4, so the cube runs
     * from core-4 to core+4 on each axis. With dimension 8 it runs from core-4 to core+3. Local
     * positions are world positions minus corePos, so the core itself is at 0,0,0.
     */
    public static CaptureResult capture(ServerLevel level, BlockPos corePos, LingzhouTier tier) {
        int half = tier.dimension() / 2;
        BlockPos min = corePos.m_7918_(-half, -half, -half);
        BlockPos max = min.m_7918_(tier.dimension() - 1, tier.dimension() - 1, tier.dimension() - 1);

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        List<BlockPos> selected = new ArrayList<>();
        // visited is filled when a position is queued, not when it is taken out, so no position is
        // ever queued twice.
        queue.add(corePos.m_7949_());
        visited.add(corePos.m_7949_());
        int coreCount = 0;
        int helmCount = 0;
        while (!queue.isEmpty()) {
            BlockPos pos = GameApi.removeFirst(queue);
            // Positions outside the cube or the world border are skipped without being expanded.
            if (!within(pos, min, max) || !level.m_6857_().m_61937_(pos)) {
                continue;
            }
            // Loads the chunk if needed, so a ship that spans unloaded chunks is still read
            // completely.
            if (!level.m_46805_(pos)) {
                level.m_46745_(pos);
            }
            BlockState state = level.m_8055_(pos);
            // Blocks that fail the check are neither selected nor expanded, so they act as the
            // boundary of the fill.
            if (!isCompatible(state)) {
                continue;
            }
            selected.add(pos.m_7949_());
            if (state.m_60734_() instanceof LingzhouCoreBlock) {
                coreCount++;
            }
            if (state.m_60713_(ModBlocks.LINGZHOU_HELM.get())) {
                helmCount++;
            }
            // Stops right away, so an oversized build never has its full extent scanned.
            if (selected.size() > MAX_CAPTURED_BLOCKS) {
                return CaptureResult.failure("too_large", MAX_CAPTURED_BLOCKS);
            }
            for (Direction direction : DIRECTIONS) {
                BlockPos next = pos.m_121945_(direction);
                // The cube check here only keeps out-of-cube positions from being queued. The same
                // check after the dequeue also covers the starting core position.
                if (within(next, min, max) && visited.add(next.m_7949_())) {
                    queue.addLast(next.m_7949_());
                }
            }
        }

        if (selected.isEmpty()) {
            return CaptureResult.failure("nothing_connected", 0);
        }
        // Any core count other than one, including zero, is reported under this key with the
        // actual count as the detail.
        if (coreCount != 1) {
            return CaptureResult.failure("multiple_cores", coreCount);
        }
        // Zero helms and more than one helm are reported under different keys; need_helm always
        // has 1 as its detail.
        if (helmCount == 0) {
            return CaptureResult.failure("need_helm", 1);
        }
        if (helmCount != 1) {
            return CaptureResult.failure("multiple_helms", helmCount);
        }

        // Each selected door must have its other half selected as well, and that half must be the
        // same block with the opposite half value. Otherwise the pair would be split between the
        // ship and the world.
        Set<BlockPos> selectedSet = new HashSet<>(selected);
        int incompleteDoors = 0;
        for (BlockPos worldPos : selected) {
            BlockState state = level.m_8055_(worldPos);
            if (!(state.m_60734_() instanceof DoorBlock)) {
                continue;
            }
            // A lower half looks one block up for its partner, and an upper half looks one block
            // down.
            BlockPos counterpart = state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
                    ? worldPos.m_7494_()
                    : worldPos.m_7495_();
            BlockState counterpartState = level.m_8055_(counterpart);
            if (!selectedSet.contains(counterpart) || counterpartState.m_60734_() != state.m_60734_()
                    || counterpartState.m_61143_(DoorBlock.f_52730_) == state.m_61143_(DoorBlock.f_52730_)) {
                incompleteDoors++;
            }
        }
        // Detail is the number of door blocks without a valid partner, so a single door cut in
        // half reports 1.
        if (incompleteDoors > 0) {
            return CaptureResult.failure("incomplete_door", incompleteDoors);
        }

        List<ShipBlock> blocks = new ArrayList<>(selected.size());
        for (BlockPos worldPos : selected) {
            BlockState state = level.m_8055_(worldPos);
            // Stored relative to the core, e.g. a block at core+(2,-1,0) gets local position
            // (2,-1,0).
            BlockPos local = worldPos.m_121996_(corePos);
            CompoundTag blockEntityTag = null;
            BlockEntity blockEntity = level.m_7702_(worldPos);
            if (blockEntity != null) {
                // The saved block entity data has its x, y and z replaced with the local offset,
                // so the tag no longer refers to the world position it came from.
                blockEntityTag = blockEntity.m_187480_();
                blockEntityTag.m_128405_("x", local.m_123341_());
                blockEntityTag.m_128405_("y", local.m_123342_());
                blockEntityTag.m_128405_("z", local.m_123343_());
            }
            blocks.add(new ShipBlock(local, state, blockEntityTag));
        }
        CompoundTag structure = encode(tier, blocks);
        // The block list is stored as an unmodifiable copy, so callers can't change the record's
        // list, although the tags inside it can still be changed.
        return CaptureResult.success(structure, List.copyOf(blocks));
    }

    /**
     * Builds format version 2. Each distinct state gets a palette slot in the order it is first
     * seen, each block becomes one long holding its position and slot, and block entity data is
     * kept apart and linked to a block by its index in the packed array.
     */
    public static CompoundTag encode(LingzhouTier tier, List<ShipBlock> blocks) {
        CompoundTag root = new CompoundTag();
        root.m_128405_("Version", 2);
        root.m_128405_("Tier", tier.level());
        Map<BlockState, Integer> paletteIndices = new LinkedHashMap<>();
        ListTag palette = new ListTag();
        ListTag blockEntities = new ListTag();
        long[] packedBlocks = new long[blocks.size()];
        int minX = 0, minY = 0, minZ = 0, maxX = 0, maxY = 0, maxZ = 0;
        boolean first = true;
        for (int blockIndex = 0; blockIndex < blocks.size(); blockIndex++) {
            ShipBlock b = blocks.get(blockIndex);
            BlockPos pos = b.localPos();
            // The LinkedHashMap hands out slots 0, 1, 2… in the order states first appear, so the
            // value stored matches the state's position in the palette list.
            int paletteIndex = paletteIndices.computeIfAbsent(b.state(), state -> {
                palette.add(NbtUtils.m_129202_(state));
                return palette.size() - 1;
            });
            packedBlocks[blockIndex] = pack(pos, paletteIndex);
            // Empty or null block entity tags are left out entirely; decode then finds no entry
            // for that index and uses null.
            if (b.blockEntityTag() != null && !b.blockEntityTag().m_128456_()) {
                CompoundTag blockEntityEntry = new CompoundTag();
                blockEntityEntry.m_128405_("Index", blockIndex);
                // A copy is stored so later changes to the ShipBlock's tag can't alter the encoded
                // structure.
                blockEntityEntry.m_128365_("Data", b.blockEntityTag().m_6426_());
                blockEntities.add(blockEntityEntry);
            }
            // The first block starts the bounding box; with an empty list every bound stays 0.
            if (first) {
                minX = maxX = pos.m_123341_();
                minY = maxY = pos.m_123342_();
                minZ = maxZ = pos.m_123343_();
                first = false;
            } else {
                minX = Math.min(minX, pos.m_123341_());
                minY = Math.min(minY, pos.m_123342_());
                minZ = Math.min(minZ, pos.m_123343_());
                maxX = Math.max(maxX, pos.m_123341_());
                maxY = Math.max(maxY, pos.m_123342_());
                maxZ = Math.max(maxZ, pos.m_123343_());
            }
        }
        root.m_128365_(PALETTE_TAG, palette);
        root.m_128388_(PACKED_BLOCKS_TAG, packedBlocks);
        root.m_128365_(BLOCK_ENTITIES_TAG, blockEntities);
        root.m_128405_("BlockCount", blocks.size());
        root.m_128405_("MinX", minX);
        root.m_128405_("MinY", minY);
        root.m_128405_("MinZ", minZ);
        root.m_128405_("MaxX", maxX);
        root.m_128405_("MaxY", maxY);
        root.m_128405_("MaxZ", maxZ);
        return root;
    }

    /**
     * Reads a structure in either layout and rebuilds the block list, resolving states through the
     * level's block registry. Block entity tags pass through normalizeBlockEntityTag, so their
     * coordinates always match the local position and an id is filled in when it can be found.
     */
    public static List<ShipBlock> decode(Level level, CompoundTag root) {
        HolderLookup.RegistryLookup<Block> blocks = GameApi.registryAccess(level).m_255025_(Registries.f_256747_);
        if (root.m_128425_(PACKED_BLOCKS_TAG, Tag.TAG_LONG_ARRAY)) {
            ListTag paletteTags = root.m_128437_(PALETTE_TAG, Tag.TAG_COMPOUND);
            List<BlockState> palette = new ArrayList<>(paletteTags.size());
            for (int index = 0; index < paletteTags.size(); index++) {
                palette.add(NbtUtils.m_247651_(blocks, paletteTags.m_128728_(index)));
            }
            Map<Integer, CompoundTag> blockEntities = new HashMap<>();
            ListTag blockEntityTags = root.m_128437_(BLOCK_ENTITIES_TAG, Tag.TAG_COMPOUND);
            // Entries without a Data compound are ignored; a repeated Index keeps the last entry.
            for (int index = 0; index < blockEntityTags.size(); index++) {
                CompoundTag entry = blockEntityTags.m_128728_(index);
                if (entry.m_128425_("Data", Tag.TAG_COMPOUND)) {
                    blockEntities.put(entry.m_128451_("Index"), entry.m_128469_("Data").m_6426_());
                }
            }
            long[] packed = root.m_128467_(PACKED_BLOCKS_TAG);
            List<ShipBlock> result = new ArrayList<>(packed.length);
            for (int index = 0; index < packed.length; index++) {
                // The palette slot sits above bit 30. Slots outside the palette are skipped rather
                // than failing the whole decode.
                int paletteIndex = (int) (packed[index] >>> 30);
                if (paletteIndex >= 0 && paletteIndex < palette.size()) {
                    BlockState state = palette.get(paletteIndex);
                    // States that fail the m_60795_ check, the same check capture uses to reject
                    // blocks, are dropped here.
                    if (!state.m_60795_()) {
                        BlockPos local = unpackPosition(packed[index]);
                        result.add(new ShipBlock(local, state,
                                normalizeBlockEntityTag(local, state, blockEntities.get(index))));
                    }
                }
            }
            return result;
        }
        // Legacy layout: one compound per block with X, Y, Z, a State compound and an optional
        // BlockEntity compound.
        ListTag list = root.m_128437_(BLOCKS_TAG, Tag.TAG_COMPOUND);
        List<ShipBlock> result = new ArrayList<>(list.size());
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.m_128728_(index);
            BlockPos local = new BlockPos(entry.m_128451_("X"), entry.m_128451_("Y"), entry.m_128451_("Z"));
            BlockState state = NbtUtils.m_247651_(blocks, entry.m_128469_("State"));
            if (!state.m_60795_()) {
                CompoundTag blockEntity = entry.m_128425_("BlockEntity", Tag.TAG_COMPOUND)
                        ? entry.m_128469_("BlockEntity").m_6426_() : null;
                result.add(new ShipBlock(local, state, normalizeBlockEntityTag(local, state, blockEntity)));
            }
        }
        return result;
    }

    /**
     * Cheapest count available: the stored BlockCount, then the packed array length, then the
     * legacy list size. A missing root counts as 0.
     */
    public static int blockCount(CompoundTag root) {
        if (root == null) {
            return 0;
        }
        if (root.m_128425_("BlockCount", Tag.TAG_INT)) { return root.m_128451_("BlockCount"); }
        if (root.m_128425_(PACKED_BLOCKS_TAG, Tag.TAG_LONG_ARRAY)) { return root.m_128467_(PACKED_BLOCKS_TAG).length; }
        return root.m_128437_(BLOCKS_TAG, Tag.TAG_COMPOUND).size();
    }

    /**
     * Packs each coordinate into 10 bits after adding 512, so each must be within -512..511; the
     * palette slot goes into bit 30 and up. For example, (1,-2,3) with slot 5 packs 513 into bits
     * 0-9, 510 into bits 10-19, 515 into bits 20-29 and 5 into bits 30 and up.
     */
    private static long pack(BlockPos pos, int paletteIndex) {
        if (pos.m_123341_() < -512 || pos.m_123341_() > 511 || pos.m_123342_() < -512 || pos.m_123342_() > 511
                || pos.m_123343_() < -512 || pos.m_123343_() > 511) {
            throw new IllegalArgumentException("Lingzhou local position exceeds packed bounds: " + pos);
        }
        return (long) (pos.m_123341_() + 512)
                | ((long) (pos.m_123342_() + 512) << 10)
                | ((long) (pos.m_123343_() + 512) << 20)
                | ((long) paletteIndex << 30);
    }

    /**
     * Reverses pack: each 10-bit field is masked and has 512 subtracted, e.g. a low field of 513
     * gives x = 1.
     */
    private static BlockPos unpackPosition(long packed) {
        return new BlockPos(
                (int) (packed & 1_023L) - 512,
                (int) ((packed >>> 10) & 1_023L) - 512,
                (int) ((packed >>> 20) & 1_023L) - 512);
    }

    /**
     * Indexes blocks by local position; if two blocks share a position, the later one in the list
     * wins.
     */
    public static Map<BlockPos, ShipBlock> byPosition(List<ShipBlock> blocks) {
        Map<BlockPos, ShipBlock> result = new HashMap<>(blocks.size() * 2);
        for (ShipBlock block : blocks) {
            result.put(block.localPos(), block);
        }
        return result;
    }

    /**
     * Builds the fixed low-tier ship as a map keyed by position, so a later putPremade at the same
     * position replaces the block there. The LinkedHashMap keeps the position's first insertion
     * order, and that order sets the palette and packed order when encoded.
     */
    public static CompoundTag createPremadeLowTier(Level level) {
        Map<BlockPos, ShipBlock> blueprint = new LinkedHashMap<>();
        BlockState keel = Blocks.f_50009_.m_49966_().m_61124_(BlockStateProperties.f_61365_, Direction.Axis.Z);
        BlockState mast = Blocks.f_50005_.m_49966_().m_61124_(BlockStateProperties.f_61365_, Direction.Axis.Y);
        BlockState crossbeam = Blocks.f_50005_.m_49966_().m_61124_(BlockStateProperties.f_61365_, Direction.Axis.X);
        BlockState forwardStair = Blocks.f_50269_.m_49966_().m_61124_(BlockStateProperties.f_61374_, Direction.NORTH);

        // Hull runs along z from -13 to 11. Layer 0 is the keel, layers 1 and 2 narrow by two and
        // one block from the half width, and layers 3 and 4 span the full width with a different
        // state at the outer edge of layer 3.
        for (int z = -13; z <= 11; z++) {
            int width = premadeHullHalfWidth(z);
            putPremade(blueprint, new BlockPos(0, 0, z), keel, null);
            int bottomWidth = Math.max(0, width - 2);
            for (int x = -bottomWidth; x <= bottomWidth; x++) {
                putPremade(blueprint, new BlockPos(x, 1, z), Blocks.f_50745_.m_49966_(), null);
            }
            int middleWidth = Math.max(0, width - 1);
            for (int x = -middleWidth; x <= middleWidth; x++) {
                putPremade(blueprint, new BlockPos(x, 2, z), Blocks.f_50741_.m_49966_(), null);
            }
            for (int x = -width; x <= width; x++) {
                BlockState side = Math.abs(x) == width ? Blocks.f_50745_.m_49966_() : Blocks.f_50741_.m_49966_();
                putPremade(blueprint, new BlockPos(x, 3, z), side, null);
                putPremade(blueprint, new BlockPos(x, 4, z), Blocks.f_50741_.m_49966_(), null);
            }
            // Every fourth slice from the stern gets ribs on both sides that overwrite layers 2-4
            // at the edge, e.g. z = -9 gives (−9+13)%4 = 0 with width 4. z = -13 also qualifies
            // but is skipped because its width is 0.
            if ((z + 13) % 4 == 0 && width > 0) {
                for (int y = 2; y <= 4; y++) {
                    putPremade(blueprint, new BlockPos(-width, y, z), Blocks.f_50009_.m_49966_(), null);
                    putPremade(blueprint, new BlockPos(width, y, z), Blocks.f_50009_.m_49966_(), null);
                }
            }
        }

        // Rail on the main deck; the right side leaves out z 3 and 4, where the stair at (4,5,4)
        // leads up.
        for (int z = -8; z <= 4; z++) {
            int width = premadeHullHalfWidth(z);
            putPremade(blueprint, new BlockPos(-width, 5, z), Blocks.f_50479_.m_49966_(), null);
            if (z < 3 || z > 4) {
                putPremade(blueprint, new BlockPos(width, 5, z), Blocks.f_50479_.m_49966_(), null);
            }
        }
        // Raised bow deck at y 5 for z -12 to -9, with rails on top wherever the width is not
        // zero.
        for (int z = -12; z <= -9; z++) {
            int width = premadeHullHalfWidth(z);
            for (int x = -width; x <= width; x++) {
                putPremade(blueprint, new BlockPos(x, 5, z), Blocks.f_50741_.m_49966_(), null);
            }
            if (width > 0) {
                putPremade(blueprint, new BlockPos(-width, 6, z), Blocks.f_50479_.m_49966_(), null);
                putPremade(blueprint, new BlockPos(width, 6, z), Blocks.f_50479_.m_49966_(), null);
            }
        }
        for (int x = -1; x <= 1; x++) {
            putPremade(blueprint, new BlockPos(x, 5, -8), forwardStair, null);
        }
        for (int z = -16; z <= -12; z++) {
            putPremade(blueprint, new BlockPos(0, 6, z), keel, null);
        }

        // Cabin walls for z 5 to 10. The inner cells are skipped, as is the doorway at x=0 on the
        // front wall, and there are window states at y 6 on the side walls for z 6 and 8. Layer 7
        // is a full roof.
        for (int z = 5; z <= 10; z++) {
            for (int y = 5; y <= 6; y++) {
                for (int x = -3; x <= 3; x++) {
                    boolean edge = Math.abs(x) == 3 || z == 5 || z == 10;
                    if (!edge || z == 5 && x == 0) {
                        continue;
                    }
                    boolean window = y == 6 && Math.abs(x) == 3 && (z == 6 || z == 8);
                    putPremade(blueprint, new BlockPos(x, y, z),
                            window ? Blocks.f_50185_.m_49966_() : Blocks.f_50741_.m_49966_(), null);
                }
            }
            for (int x = -3; x <= 3; x++) {
                putPremade(blueprint, new BlockPos(x, 7, z), Blocks.f_50745_.m_49966_(), null);
            }
        }
        putPremade(blueprint, new BlockPos(4, 5, 4), forwardStair, null);
        putPremade(blueprint, new BlockPos(4, 6, 5), forwardStair, null);
        putPremade(blueprint, new BlockPos(4, 7, 6), forwardStair, null);
        for (int z = 5; z <= 10; z++) {
            putPremade(blueprint, new BlockPos(-3, 8, z), Blocks.f_50479_.m_49966_(), null);
            if (z >= 7) {
                putPremade(blueprint, new BlockPos(3, 8, z), Blocks.f_50479_.m_49966_(), null);
            }
        }
        for (int x = -2; x <= 2; x++) {
            putPremade(blueprint, new BlockPos(x, 8, 10), Blocks.f_50479_.m_49966_(), null);
        }

        // Mast at x=0, z=-2 from y 5 to 14 with two crossbeams. The sail hangs one block aft at
        // z=-1, and every cell where x+y is a multiple of 5 uses the second state, e.g. x=1, y=9.
        for (int y = 5; y <= 14; y++) {
            putPremade(blueprint, new BlockPos(0, y, -2), mast, null);
        }
        for (int x = -5; x <= 5; x++) {
            putPremade(blueprint, new BlockPos(x, 12, -2), crossbeam, null);
        }
        for (int x = -4; x <= 4; x++) {
            putPremade(blueprint, new BlockPos(x, 8, -2), crossbeam, null);
        }
        for (int y = 9; y <= 11; y++) {
            int sailWidth = y == 11 ? 3 : 4;
            for (int x = -sailWidth; x <= sailWidth; x++) {
                putPremade(blueprint, new BlockPos(x, y, -1),
                        Math.floorMod(x + y, 5) == 0 ? Blocks.f_50102_.m_49966_() : Blocks.f_50041_.m_49966_(), null);
            }
        }
        for (int x = -2; x <= 2; x++) {
            putPremade(blueprint, new BlockPos(x, 12, -1), Blocks.f_50041_.m_49966_(), null);
        }
        putPremade(blueprint, new BlockPos(0, 15, -2), Blocks.f_50108_.m_49966_(), null);

        putPremade(blueprint, new BlockPos(-2, 5, 2), Blocks.f_50681_.m_49966_(), null);
        putPremade(blueprint, new BlockPos(2, 5, 2), Blocks.f_50681_.m_49966_(), null);
        putPremade(blueprint, new BlockPos(0, 5, 2), Blocks.f_50221_.m_49966_(), null);

        // Core data holds a five-slot inventory with items in slots 0 and 4, the block entity id
        // and its own position, so decode can load it without needing to fill in an id.
        BlockPos corePos = new BlockPos(0, 5, 8);
        CompoundTag coreData = new CompoundTag();
        NonNullList<ItemStack> plates = NonNullList.m_122780_(5, ItemStack.f_41583_);
        plates.set(0, new ItemStack(ModItems.ZHENPAN.get()));
        plates.set(4, new ItemStack(ModItems.SPIRIT_STONE.get()));
        ContainerHelper.m_18973_(coreData, plates);
        coreData.m_128359_("id", "immortal_cultivation_mod:lingzhou_core");
        coreData.m_128405_("x", corePos.m_123341_());
        coreData.m_128405_("y", corePos.m_123342_());
        coreData.m_128405_("z", corePos.m_123343_());
        putPremade(blueprint, corePos, ModBlocks.LINGZHOU_CORE_LOW.get().m_49966_(), coreData);
        putPremade(blueprint, new BlockPos(0, 8, 8),
                ModBlocks.LINGZHOU_HELM.get().m_49966_().m_61124_(BlockStateProperties.f_61374_, Direction.SOUTH),
                null);

        // Tagged with its own blueprint version next to the format Version that encode writes.
        CompoundTag result = encode(LingzhouTier.LOW, List.copyOf(blueprint.values()));
        result.m_128405_("PremadeBlueprintVersion", 2);
        return result;
    }

    /**
     * Half width of the hull for each z: a point at -13 and below, widening 1, 2, 3 over z -12 to
     * -10, then 4 up to z 8, then 3 for everything past that.
     */
    private static int premadeHullHalfWidth(int z) {
        if (z <= -13) {
            return 0;
        }
        if (z == -12) {
            return 1;
        }
        if (z == -11) {
            return 2;
        }
        if (z == -10) {
            return 3;
        }
        if (z <= 8) {
            return 4;
        }
        return 3;
    }

    /**
     * The tag is copied so that several blocks never share one mutable compound.
     */
    private static void putPremade(Map<BlockPos, ShipBlock> blueprint, BlockPos pos, BlockState state,
            CompoundTag blockEntityTag) {
        blueprint.put(pos, new ShipBlock(pos, state, blockEntityTag == null ? null : blockEntityTag.m_6426_()));
    }

    public static ItemStack createShipItem(CompoundTag structure) {
        ItemStack stack = new ItemStack(com.example.immortal_cultivation_mod.item.ModItems.LINGZHOU.get());
        setStructureOnItem(stack, structure);
        return stack;
    }

    /**
     * Returns a copy with x, y and z set to the local position. When the id is missing or blank,
     * it creates a block entity from the state's block to look up its registered type id; if the
     * block can't supply one, it returns null so no data is attached.
     */
    private static CompoundTag normalizeBlockEntityTag(BlockPos local, BlockState state, CompoundTag source) {
        if (source == null || source.m_128456_()) {
            return null;
        }
        CompoundTag repaired = source.m_6426_();
        repaired.m_128405_("x", local.m_123341_());
        repaired.m_128405_("y", local.m_123342_());
        repaired.m_128405_("z", local.m_123343_());

        if (!repaired.m_128461_("id").isBlank()) {
            return repaired;
        }
        if (!(state.m_60734_() instanceof EntityBlock entityBlock)) {
            return null;
        }
        BlockEntity prototype = entityBlock.m_142194_(local, state);
        if (prototype == null) {
            return null;
        }
        ResourceLocation typeId = BuiltInRegistries.f_257049_.m_7981_(prototype.m_58903_());
        if (typeId == null) {
            return null;
        }
        repaired.m_128359_("id", typeId.toString());
        return repaired;
    }

    /**
     * Keeps any other custom data on the stack and replaces only the structure key, storing a copy
     * of the given tag.
     */
    public static void setStructureOnItem(ItemStack stack, CompoundTag structure) {
        CompoundTag custom = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        custom.m_128365_(ITEM_STRUCTURE_TAG, structure.m_6426_());
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(custom));
    }

    /**
     * Returns a copy so the caller can't change the item's data through it, or null when the item
     * holds no structure.
     */
    public static CompoundTag structureFromItem(ItemStack stack) {
        CompoundTag custom = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return custom.m_128425_(ITEM_STRUCTURE_TAG, Tag.TAG_COMPOUND) ? custom.m_128469_(ITEM_STRUCTURE_TAG).m_6426_() : null;
    }

    /**
     * Rotates around the vertical axis, leaving y unchanged. At 90 degrees sin is 1 and cos is 0,
     * so local (1,0,0) becomes (0,0,1) and (0,0,1) becomes (-1,0,0).
     */
    public static Vec3 rotateYaw(Vec3 local, float yawDegrees) {
        double radians = Math.toRadians(yawDegrees);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        return new Vec3(local.f_82479_ * cos - local.f_82481_ * sin, local.f_82480_,
                local.f_82479_ * sin + local.f_82481_ * cos);
    }

    /**
     * Applies the opposite angle, so rotateYaw followed by this returns the original offset apart
     * from floating-point rounding.
     */
    public static Vec3 inverseRotateYaw(Vec3 worldOffset, float yawDegrees) {
        return rotateYaw(worldOffset, -yawDegrees);
    }

    /**
     * Bounds are inclusive on every axis, matching the cube capture computes from min and max.
     */
    private static boolean within(BlockPos pos, BlockPos min, BlockPos max) {
        return pos.m_123341_() >= min.m_123341_() && pos.m_123341_() <= max.m_123341_()
                && pos.m_123342_() >= min.m_123342_() && pos.m_123342_() <= max.m_123342_()
                && pos.m_123343_() >= min.m_123343_() && pos.m_123343_() <= max.m_123343_();
    }

    /**
     * Rejects states that fail the m_60795_ check, liquid blocks and anything in the blacklist
     * tag.
     */
    private static boolean isCompatible(BlockState state) {
        return !state.m_60795_() && !(state.m_60734_() instanceof LiquidBlock) && !state.m_204336_(BLACKLIST);
    }

    /**
     * One captured block: offset from the core, its state, and an optional block entity tag that
     * can be null and is not copied by the record.
     */
    public record ShipBlock(BlockPos localPos, BlockState state, CompoundTag blockEntityTag) {
    }

    public record CaptureResult(boolean success, String error, int detail, CompoundTag structure,
            List<ShipBlock> blocks) {
        /**
         * On success, detail holds the block count and error is an empty string.
         */
        private static CaptureResult success(CompoundTag structure, List<ShipBlock> blocks) {
            return new CaptureResult(true, "", blocks.size(), structure, blocks);
        }

        /**
         * Failures carry a null structure and an empty list, so callers must check success before
         * using either.
         */
        private static CaptureResult failure(String error, int detail) {
            return new CaptureResult(false, error, detail, null, List.of());
        }
    }
}
