/*
 * Recomputes the connection states of ship blocks as if they stood in a world, using a proxy
 * LevelAccessor that answers block and fluid lookups from the ship's local position map, ignores
 * writes and side effects, and forwards other calls to a real backing level. refresh first aligns
 * door halves, then runs two passes of neighbour shape updates over connecting blocks, rebuilding
 * the proxy from each pass's result. removeAndUpdate deletes one block and spreads the removal
 * breadth-first, dropping neighbours that become air or can no longer stay. Both return new lists.
 */
package com.example.immortal_cultivation_mod.lingzhou;

import com.example.immortal_cultivation_mod.compat.UltramarineDoorWallCompat;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

final class LingzhouVirtualBlockConnections {
    /**
     * Lets the proxy recognise methods arriving under these runtime names; names not in the map
     * are used unchanged, so readable names also match.
     */
    private static final Map<String, String> RUNTIME_NAMES = Map.ofEntries(
            Map.entry("m_8055_", "getBlockState"), Map.entry("m_6425_", "getFluidState"),
            Map.entry("m_7702_", "getBlockEntity"), Map.entry("m_186460_", "scheduleTick"),
            Map.entry("m_186469_", "scheduleTick"), Map.entry("m_6289_", "blockUpdated"),
            Map.entry("m_5594_", "playSound"), Map.entry("m_7106_", "addParticle"),
            Map.entry("m_5898_", "levelEvent"), Map.entry("m_46796_", "levelEvent"),
            Map.entry("m_7731_", "setBlock"), Map.entry("m_6933_", "setBlock"),
            Map.entry("m_7471_", "removeBlock"), Map.entry("m_46961_", "destroyBlock"),
            Map.entry("m_7740_", "destroyBlock"), Map.entry("m_7967_", "addFreshEntity"));

    private LingzhouVirtualBlockConnections() {
    }

    /**
     * Block entity tags pass through unchanged; only states are recomputed.
     */
    static List<LingzhouShipData.ShipBlock> refresh(Level backingLevel, List<LingzhouShipData.ShipBlock> source) {
        List<LingzhouShipData.ShipBlock> current = synchronizeDoorPairs(source);
        // Each pass reads only the previous pass's states, so a change made in the first pass
        // reaches its neighbours in the second; longer chains are not followed.
        for (int pass = 0; pass < 2; pass++) {
            Map<BlockPos, LingzhouShipData.ShipBlock> map = LingzhouShipData.byPosition(current);
            LevelAccessor virtualLevel = virtualLevel(backingLevel, map);
            List<LingzhouShipData.ShipBlock> refreshed = new ArrayList<>(current.size());
            for (LingzhouShipData.ShipBlock block : current) {
                BlockState state = block.state();
                if (needsNeighborRefresh(state)) {
                    // All six directions are applied in turn, each feeding the state from the
                    // previous one; a missing neighbour counts as air.
                    for (Direction direction : Direction.values()) {
                        BlockPos neighborPos = block.localPos().m_121945_(direction);
                        LingzhouShipData.ShipBlock neighbor = map.get(neighborPos);
                        BlockState neighborState = neighbor == null ? Blocks.f_50016_.m_49966_() : neighbor.state();
                        state = state.m_60728_(direction, neighborState, virtualLevel, block.localPos(), neighborPos);
                    }
                    // Walls get door connections after the six-direction updates, so those updates
                    // cannot overwrite them.
                    if (state.m_60734_() instanceof WallBlock) {
                        state = UltramarineDoorWallCompat.addVirtualDoorConnections(state, virtualLevel, block.localPos());
                    }
                }
                refreshed.add(new LingzhouShipData.ShipBlock(block.localPos(), state, block.blockEntityTag()));
            }
            current = List.copyOf(refreshed);
        }
        return current;
    }

    /**
     * Copies four properties from the lower half of a door onto both halves, so a pair stays
     * consistent before shapes are refreshed.
     */
    private static List<LingzhouShipData.ShipBlock> synchronizeDoorPairs(List<LingzhouShipData.ShipBlock> source) {
        Map<BlockPos, LingzhouShipData.ShipBlock> map = LingzhouShipData.byPosition(source);
        List<LingzhouShipData.ShipBlock> synchronizedBlocks = new ArrayList<>(source.size());
        for (LingzhouShipData.ShipBlock block : source) {
            BlockState state = block.state();
            if (state.m_60734_() instanceof DoorBlock && state.m_61138_(DoorBlock.f_52730_)) {
                DoubleBlockHalf half = state.m_61143_(DoorBlock.f_52730_);
                // An upper half finds its partner one block below; a lower half uses its own
                // position.
                BlockPos lowerPos = half == DoubleBlockHalf.LOWER ? block.localPos() : block.localPos().m_7495_();
                LingzhouShipData.ShipBlock lower = map.get(lowerPos);
                LingzhouShipData.ShipBlock upper = map.get(lowerPos.m_7494_());
                // Only a complete pair of the same block with correct halves is aligned; a broken
                // or mixed pair is left as it is.
                if (lower != null
                        && upper != null
                        && lower.state().m_60734_() == state.m_60734_()
                        && upper.state().m_60734_() == state.m_60734_()
                        && lower.state().m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
                        && upper.state().m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER) {
                    BlockState canonical = lower.state();
                    state = state
                            .m_61124_(DoorBlock.f_52726_, canonical.m_61143_(DoorBlock.f_52726_))
                            .m_61124_(DoorBlock.f_52728_, canonical.m_61143_(DoorBlock.f_52728_))
                            .m_61124_(DoorBlock.f_52727_, canonical.m_61143_(DoorBlock.f_52727_))
                            .m_61124_(DoorBlock.f_52729_, canonical.m_61143_(DoorBlock.f_52729_));
                }
            }
            synchronizedBlocks.add(new LingzhouShipData.ShipBlock(block.localPos(), state, block.blockEntityTag()));
        }
        return List.copyOf(synchronizedBlocks);
    }

    static List<LingzhouShipData.ShipBlock> removeAndUpdate(
            Level backingLevel,
            List<LingzhouShipData.ShipBlock> source,
            BlockPos removedPos
    ) {
        // The linked map keeps source order in the result; a duplicated position keeps its last
        // entry.
        Map<BlockPos, LingzhouShipData.ShipBlock> blocks = new LinkedHashMap<>();
        for (LingzhouShipData.ShipBlock block : source) {
            blocks.put(block.localPos(), block);
        }
        // An absent position returns the same list instance with no updates.
        if (blocks.remove(removedPos) == null) return source;
        LevelAccessor virtualLevel = virtualLevel(backingLevel, blocks);
        ArrayDeque<BlockPos> removed = new ArrayDeque<>();
        removed.add(removedPos.m_7949_());
        // Each emptied position updates its neighbours, and any neighbour that drops out is queued
        // in turn, so removals cascade until nothing more changes.
        while (!removed.isEmpty()) {
            BlockPos emptyPos = GameApi.removeFirst(removed);
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = emptyPos.m_121945_(direction);
                LingzhouShipData.ShipBlock neighbor = blocks.get(neighborPos);
                if (neighbor == null) continue;
                // The neighbour is told that its side facing the emptied spot now holds air.
                BlockState updated = neighbor.state().m_60728_(
                        direction.m_122424_(),
                        Blocks.f_50016_.m_49966_(),
                        virtualLevel,
                        neighborPos,
                        emptyPos
                );
                // A neighbour that turns into air or fails the survival check against the virtual
                // level is removed as well.
                if (updated.m_60795_() || !updated.m_60710_(virtualLevel, neighborPos)) {
                    blocks.remove(neighborPos);
                    removed.addLast(neighborPos.m_7949_());
                } else if (!updated.equals(neighbor.state())) {
                    blocks.put(neighborPos, new LingzhouShipData.ShipBlock(neighborPos, updated, neighbor.blockEntityTag()));
                }
            }
        }
        return List.copyOf(blocks.values());
    }

    private static boolean needsNeighborRefresh(BlockState state) {
        return state.m_60734_() instanceof CrossCollisionBlock
                || state.m_60734_() instanceof WallBlock
                || state.m_60734_() instanceof FenceGateBlock
                || state.m_60734_() instanceof StairBlock;
    }

    // Level view that reads blocks from the ship's local map; writes and side effects are ignored.
    private static LevelAccessor virtualLevel(
            Level backingLevel,
            Map<BlockPos, LingzhouShipData.ShipBlock> blocks
    ) {
        return (LevelAccessor) Proxy.newProxyInstance(
                LevelAccessor.class.getClassLoader(),
                new Class<?>[]{LevelAccessor.class},
                (proxy, method, args) -> {
                    // In the game the calls arrive under their obfuscated names.
                    String name = RUNTIME_NAMES.getOrDefault(method.getName(), method.getName());
                    // Block reads come from the local map, with air for any position not on the
                    // ship.
                    if (name.equals("getBlockState") && args != null && args.length == 1 && args[0] instanceof BlockPos pos) {
                        LingzhouShipData.ShipBlock block = blocks.get(pos);
                        return block == null ? Blocks.f_50016_.m_49966_() : block.state();
                    }
                    if (name.equals("getFluidState") && args != null && args.length == 1 && args[0] instanceof BlockPos pos) {
                        LingzhouShipData.ShipBlock block = blocks.get(pos);
                        return block == null ? Blocks.f_50016_.m_49966_().m_60819_() : block.state().m_60819_();
                    }
                    // No block entities exist in the virtual view.
                    if (name.equals("getBlockEntity")) return null;
                    // Scheduling, updates, sounds, particles and events are dropped, so shape
                    // updates cause no effects in the backing level.
                    if (name.equals("scheduleTick")
                            || name.equals("blockUpdated")
                            || name.equals("neighborShapeChanged")
                            || name.equals("playSound")
                            || name.equals("addParticle")
                            || name.equals("levelEvent")
                            || name.equals("gameEvent")) {
                        return null;
                    }
                    // Writes report failure and never change the local map.
                    if (name.equals("setBlock")
                            || name.equals("removeBlock")
                            || name.equals("destroyBlock")
                            || name.equals("addFreshEntity")) {
                        return false;
                    }
                    // Object methods are answered on the proxy itself, with identity-based hashing
                    // and equality.
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (name) {
                            case "toString" -> "LingzhouVirtualLevel";
                            case "hashCode" -> System.identityHashCode(proxy);
                            case "equals" -> proxy == (args == null ? null : args[0]);
                            default -> null;
                        };
                    }
                    // Other calls go to the backing level; the wrapper exception is unwrapped so
                    // callers see the original cause.
                    try {
                        return method.invoke(backingLevel, args);
                    } catch (InvocationTargetException exception) {
                        throw exception.getCause();
                    }
                }
        );
    }
}
