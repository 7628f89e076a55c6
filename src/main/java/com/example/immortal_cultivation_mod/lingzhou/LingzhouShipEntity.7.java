package com.example.immortal_cultivation_mod.lingzhou;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A ship entity that holds its blocks as virtual blocks on a local grid turned by the entity's
 * yaw, and also serves as a five-slot container.
 */
public final class LingzhouShipEntity extends Entity implements Container, MenuProvider {
    /**
     * The encoded block structure is synced to clients as a compound tag.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_STRUCTURE = SynchedEntityData.m_135353_(LingzhouShipEntity.class,
            EntityDataSerializers.f_135042_);

    private CompoundTag structure = new CompoundTag();
    private List<LingzhouShipData.ShipBlock> blocks = List.of();
    private Map<BlockPos, LingzhouShipData.ShipBlock> blockMap = Map.of();

    private final NonNullList<ItemStack> inventory = NonNullList.m_122780_(5, ItemStack.f_41583_);
    private LingzhouTier tier = LingzhouTier.LOW;
    private boolean coreActive = true;
    private int movementMode = 0;
    /**
     * Set only on sections split off a ship; such entities never split again.
     */
    private boolean detachedDebris;

    private boolean isFlammableAt(BlockPos local, Direction face, Map<BlockPos, LingzhouShipData.ShipBlock> map) {
        LingzhouShipData.ShipBlock block = map.get(local);
        return block != null && virtualFlammability(block, face) > 0;
    }

    private RayHit trace(Player player) {
        Vec3 start = player.m_146892_();
        // Adds two blocks beyond the player's normal block reach.
        double reach = GameApi.blockInteractionRange(player) + 2.0;
        Vec3 end = start.m_82549_(player.m_20154_().m_82490_(reach));
        return traceVirtual(start, end);
    }

    public RayHit traceVirtual(Vec3 start, Vec3 end) {
        return traceVirtual(start, end, false);
    }

    public RayHit traceProjectile(Vec3 start, Vec3 end) {
        return traceVirtual(start, end, true);
    }

    // Steps along the ray in small increments and maps each point into the ship's local grid.
    private RayHit traceVirtual(Vec3 start, Vec3 end, boolean collisionOnly) {
        Vec3 ray = end.m_82546_(start);
        double reach = ray.m_82553_();
        // A zero-length ray has no direction to sample, so it never hits.
        if (reach < 1.0E-6) {
            return null;
        }
        BlockPos previous = null;
        // Samples the ray every 0.08 blocks or less, counting both ends; a 6.5-block ray gives
        // ceil(81.25) = 82 steps and 83 sample points.
        int steps = Math.max(1, (int) Math.ceil(reach / 0.08));
        for (int step = 0; step <= steps; step++) {
            Vec3 point = start.m_82549_(ray.m_82490_((double) step / steps));
            Vec3 localPoint = LingzhouShipData.inverseRotateYaw(point.m_82546_(m_20182_()), m_146908_());
            // Only x and z are shifted by half a block, so local cells are centred on the ship
            // origin horizontally but start at its origin vertically.
            BlockPos local = BlockPos.m_274561_(localPoint.f_82479_ + 0.5, localPoint.f_82480_, localPoint.f_82481_ + 0.5);
            LingzhouShipData.ShipBlock block = blockMap.get(local);
            // Projectile traces pass through ship blocks whose collision shape is empty; plain
            // traces stop at any ship block.
            if (block != null && (!collisionOnly || !block.state().m_60812_(m_9236_(), BlockPos.f_121853_).m_83281_())) {
                // previous is the cell of the prior sample: null when the first sample is already
                // inside a block, and in projectile mode possibly a ship block without collision.
                return new RayHit(local, previous, point);
            }
            previous = local;
        }
        return null;
    }

    private void addVirtualBlock(BlockPos local, BlockState state, @Nullable CompoundTag tag) {
        List<LingzhouShipData.ShipBlock> changed = new ArrayList<>(blocks);
        changed.add(new LingzhouShipData.ShipBlock(local.m_7949_(), state, tag));
        updateBlocks(changed);
    }

    private void addVirtualDoor(BlockPos lowerPos, DoorBlock door, Direction facing) {
        BlockState lower = door.m_49966_()
                .m_61124_(DoorBlock.f_52726_, facing)
                .m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER)
                .m_61124_(DoorBlock.f_52727_, false)
                .m_61124_(DoorBlock.f_52729_, false);
        BlockState upper = lower.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER);
        List<LingzhouShipData.ShipBlock> changed = new ArrayList<>(blocks.size() + 2);
        changed.addAll(blocks);
        changed.add(new LingzhouShipData.ShipBlock(lowerPos.m_7949_(), lower, null));
        changed.add(new LingzhouShipData.ShipBlock(lowerPos.m_7494_(), upper, null));
        updateBlocks(changed);
    }

    private void setVirtualDoorOpen(LingzhouShipData.ShipBlock selected, boolean open) {
        BlockState selectedState = selected.state();
        DoubleBlockHalf selectedHalf = selectedState.m_61143_(DoorBlock.f_52730_);
        // Door halves are paired vertically: the lower half at lowerPos, the upper one block
        // above.
        BlockPos lowerPos = selectedHalf == DoubleBlockHalf.LOWER ? selected.localPos() : selected.localPos().m_7495_();
        BlockPos upperPos = lowerPos.m_7494_();
        List<LingzhouShipData.ShipBlock> changed = new ArrayList<>(blocks.size());
        for (LingzhouShipData.ShipBlock block : blocks) {
            // Matches on block type and the two half positions, so both halves of the selected
            // door change and other doors stay as they are.
            boolean sameDoorHalf = block.state().m_60734_() == selectedState.m_60734_()
                    && (block.localPos().equals(lowerPos) || block.localPos().equals(upperPos));
            BlockState state = sameDoorHalf ? block.state().m_61124_(DoorBlock.f_52727_, open) : block.state();
            changed.add(new LingzhouShipData.ShipBlock(block.localPos(), state, block.blockEntityTag()));
        }
        updateBlocks(changed);
    }

    private void replaceVirtualBlock(BlockPos local, BlockState state, @Nullable CompoundTag tag, boolean synchronize) {
        List<LingzhouShipData.ShipBlock> changed = new ArrayList<>(blocks.size());
        for (LingzhouShipData.ShipBlock block : blocks) {
            changed.add(block.localPos().equals(local)
                    ? new LingzhouShipData.ShipBlock(local.m_7949_(), state, tag == null ? null : tag.m_6426_())
                    : block);
        }
        if (synchronize) {
            updateBlocks(changed);
        } else {
            blocks = List.copyOf(changed);
            blockMap = LingzhouShipData.byPosition(blocks);
            structure = LingzhouShipData.encode(tier, blocks);
        }
    }

    private boolean openVirtualContainer(ServerPlayer player, LingzhouShipData.ShipBlock block) {
        BlockEntity blockEntity = BlockEntity.m_155241_(
                block.localPos(),
                block.state(),
                block.blockEntityTag());
        if (blockEntity instanceof Container source) {
            blockEntity.m_142339_(m_9236_());
            int actualSlots = source.m_6643_();
            // More than 54 slots cannot fit a six-row menu, and an empty container has nothing to
            // show.
            if (actualSlots <= 0 || actualSlots > 54) {
                player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.anchor_to_use_machine"), true);
                return true;
            }
            // Rows round up to whole rows of nine: 27 slots give 3 rows, 5 slots give 1 row with
            // four extra slots.
            int rows = Mth.m_14045_((actualSlots + 8) / 9, 1, 6);
            SimpleContainer virtual = new SimpleContainer(rows * 9);
            for (int slot = 0; slot < actualSlots; slot++) {
                virtual.m_6836_(slot, source.m_8020_(slot).m_41777_());
            }
            Component title = blockEntity instanceof MenuProvider provider
                    ? provider.m_5446_()
                    : Component.m_237115_("container." + "generic_9x" + rows);
            player.m_5893_(new SimpleMenuProvider((containerId, inventory, ignored) ->
                    new LingzhouStorageMenu(containerId, inventory, virtual, rows,
                            () -> saveVirtualContainer(block.localPos(), virtual, actualSlots)), title));
            return true;
        }
        player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.anchor_to_use_machine"), true);
        return true;
    }

    private void saveVirtualContainer(BlockPos local, SimpleContainer container, int actualSlots) {
        // Saving happens only on the server and only while this entity still exists.
        if (m_9236_().f_46443_ || m_213877_()) {
            return;
        }
        LingzhouShipData.ShipBlock block = blockMap.get(local);
        if (block == null || block.blockEntityTag() == null) {
            return;
        }
        CompoundTag tag = block.blockEntityTag().m_6426_();
        // Loot table keys are dropped so the saved item list is what remains in the container.
        tag.m_128473_("LootTable");
        tag.m_128473_("LootTableSeed");
        tag.m_128473_("Items");
        NonNullList<ItemStack> items = NonNullList.m_122780_(actualSlots, ItemStack.f_41583_);
        for (int slot = 0; slot < actualSlots; slot++) {
            items.set(slot, container.m_8020_(slot).m_41777_());
        }
        ContainerHelper.m_18973_(tag, items);
        // Saving contents skips updateBlocks: no disconnection check, no synced-data push and no
        // rebuild, only the local list, lookup map and encoded structure are refreshed.
        replaceVirtualBlock(local, block.state(), tag, false);
    }

    private void removeVirtualBlock(BlockPos local) {
        List<LingzhouShipData.ShipBlock> changed = LingzhouVirtualBlockConnections.removeAndUpdate(m_9236_(), blocks, local);
        updateBlocks(changed);
    }

    private void updateBlocks(List<LingzhouShipData.ShipBlock> changed) {
        saveRuntimeToCore(false);
        // Client copies never split, and debris never splits further, since it carries no core.
        if (!m_9236_().f_46443_ && !detachedDebris) {
            changed = detachDisconnectedSections(changed);
        }
        blocks = List.copyOf(changed);
        structure = LingzhouShipData.encode(tier, blocks);
        // A copy goes into synced data so later changes to structure do not alias the synced
        // value.
        f_19804_.m_135381_(DATA_STRUCTURE, structure.m_6426_());
        rebuildStructure();
    }

    // Splits off every block group no longer connected to the core as a separate debris entity.
    private List<LingzhouShipData.ShipBlock> detachDisconnectedSections(List<LingzhouShipData.ShipBlock> changed) {
        if (!(m_9236_() instanceof ServerLevel serverLevel) || changed.isEmpty()) {
            return changed;
        }

        Map<BlockPos, LingzhouShipData.ShipBlock> map = LingzhouShipData.byPosition(changed);
        BlockPos core = null;
        for (LingzhouShipData.ShipBlock block : changed) {
            if (block.state().m_60734_() instanceof LingzhouCoreBlock) {
                core = block.localPos();
                break;
            }
        }
        if (core == null) {
            // A structure without a core block is kept whole.
            return changed;
        }

        Set<BlockPos> connected = collectComponent(core, map, new HashSet<>());
        // Every block is reachable from the core, so nothing needs detaching.
        if (connected.size() == changed.size()) {
            return changed;
        }
        Set<BlockPos> remaining = new HashSet<>(map.keySet());
        remaining.removeAll(connected);
        Set<BlockPos> successfullyDetached = new HashSet<>();
        while (!remaining.isEmpty()) {
            BlockPos start = remaining.iterator().next();
            Set<BlockPos> componentPositions = collectComponent(start, map, new HashSet<>());
            remaining.removeAll(componentPositions);
            List<LingzhouShipData.ShipBlock> component = new ArrayList<>();
            for (BlockPos pos : componentPositions) {
                component.add(map.get(pos));
            }
            // A component whose entity fails to spawn stays in this ship, so its blocks are never
            // lost.
            if (spawnDetachedSection(serverLevel, component)) {
                successfullyDetached.addAll(componentPositions);
            }
        }
        if (successfullyDetached.isEmpty()) {
            return changed;
        }
        List<LingzhouShipData.ShipBlock> retained = new ArrayList<>(changed.size());
        for (LingzhouShipData.ShipBlock block : changed) {
            if (!successfullyDetached.contains(block.localPos())) {
                retained.add(block);
            }
        }
        return retained;
    }

    /**
     * Breadth-first fill over the six face neighbours; visited is filled in place and returned.
     */
    private static Set<BlockPos> collectComponent(
            BlockPos start,
            Map<BlockPos, LingzhouShipData.ShipBlock> map,
            Set<BlockPos> visited
    ) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        visited.add(start);
        while (!queue.isEmpty()) {
            BlockPos current = GameApi.removeFirst(queue);
            for (Direction direction : Direction.values()) {
                BlockPos neighbor = current.m_121945_(direction);
                if (map.containsKey(neighbor) && visited.add(neighbor)) {
                    queue.addLast(neighbor);
                }
            }
        }
        return visited;
    }

    private boolean spawnDetachedSection(ServerLevel serverLevel, List<LingzhouShipData.ShipBlock> component) {
        if (component.isEmpty()) {
            // An empty component counts as detached, as there is nothing to keep.
            return true;
        }
        LingzhouShipEntity debris = ModEntities.LINGZHOU_SHIP.get().m_20615_(serverLevel);
        if (debris == null) {
            return false;
        }
        // The first block becomes the debris origin; with anchor (2,0,-2), a block at (3,1,-2) is
        // rebased to (1,1,0).
        BlockPos anchor = GameApi.getFirst(component).localPos();
        List<LingzhouShipData.ShipBlock> rebased = new ArrayList<>(component.size());
        for (LingzhouShipData.ShipBlock block : component) {
            rebased.add(new LingzhouShipData.ShipBlock(
                    block.localPos().m_121996_(anchor),
                    block.state(),
                    block.blockEntityTag() == null ? null : block.blockEntityTag().m_6426_()));
        }
        debris.setStructure(LingzhouShipData.encode(tier, rebased));
        debris.detachedDebris = true;
        debris.coreActive = false;
        debris.movementMode = 5;
        debris.m_146922_(m_146908_());
        // The anchor offset is rotated by this ship's yaw, so the debris origin lands where the
        // anchor block stood in the world, with the same yaw and velocity.
        Vec3 anchorOffset = LingzhouShipData.rotateYaw(
                new Vec3(anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_()), m_146908_());
        debris.m_146884_(m_20182_().m_82549_(anchorOffset));
        debris.m_20256_(m_20184_());
        return serverLevel.m_7967_(debris);
    }

    // Places the section's blocks back into the world, or drops them as items when no free spot is found.
    private void settleDetachedSection() {
        if (!(m_9236_() instanceof ServerLevel serverLevel) || blocks.isEmpty()) {
            return;
        }

        // Yaw is rounded to the nearest quarter turn: 100° gives 1 (clockwise 90), -90° gives
        // floorMod(-1, 4) = 3 (counterclockwise 90), 225° rounds 2.5 up to 3.
        int turns = Math.floorMod(Math.round(m_146908_() / 90.0F), 4);
        Rotation rotation = switch (turns) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
        BlockPos base = nearestGridOrigin(m_20182_());
        BlockPos origin = null;
        // Tries the grid origin and up to 16 blocks above it, taking the lowest height where every
        // block fits.
        for (int lift = 0; lift <= 16; lift++) {
            BlockPos candidate = base.m_6630_(lift);
            if (canSettleAt(serverLevel, candidate, turns)) {
                origin = candidate;
                break;
            }
        }
        // With no free height, each block drops one item of its block type and the entity is
        // removed; blocks without an item form drop nothing.
        if (origin == null) {
            for (LingzhouShipData.ShipBlock block : blocks) {
                ItemStack drop = new ItemStack(block.state().m_60734_().m_5456_());
                if (!drop.m_41619_()) {
                    Block.m_49840_(serverLevel, worldBlockPos(block.localPos()), drop);
                }
            }
            m_146870_();
            return;
        }

        // Flags 2, 16 and 32: sent to clients, with no neighbour shape updates and no drops while
        // the section is only partly placed.
        int flags = 50;
        // Three passes in order: all states first, then block entity data once every block exists,
        // then neighbour updates over the finished structure.
        for (LingzhouShipData.ShipBlock block : blocks) {
            BlockPos target = origin.m_121955_(rotateLocal(block.localPos(), turns));
            serverLevel.m_7731_(target, block.state().m_60717_(rotation), flags);
        }
        for (LingzhouShipData.ShipBlock block : blocks) {
            if (block.blockEntityTag() == null) {
                continue;
            }
            BlockPos target = origin.m_121955_(rotateLocal(block.localPos(), turns));
            BlockEntity blockEntity = serverLevel.m_7702_(target);
            if (blockEntity == null) {
                continue;
            }
            CompoundTag tag = block.blockEntityTag().m_6426_();
            // Keeps the stored coordinates matching the cell the block actually landed in.
            tag.m_128405_("x", target.m_123341_());
            tag.m_128405_("y", target.m_123342_());
            tag.m_128405_("z", target.m_123343_());
            blockEntity.m_142466_(tag);
            blockEntity.m_6596_();
            // Pushes the freshly loaded block entity data to clients.
            serverLevel.m_7260_(target, blockEntity.m_58900_(), blockEntity.m_58900_(), 2);
        }
        for (LingzhouShipData.ShipBlock block : blocks) {
            BlockPos target = origin.m_121955_(rotateLocal(block.localPos(), turns));
            serverLevel.m_46672_(target, serverLevel.m_8055_(target).m_60734_());
        }
        m_146870_();
    }

    private boolean canSettleAt(ServerLevel serverLevel, BlockPos origin, int turns) {
        for (LingzhouShipData.ShipBlock block : blocks) {
            BlockPos target = origin.m_121955_(rotateLocal(block.localPos(), turns));
            // Every target must lie inside the world border and hold a replaceable state; one
            // blocked cell rejects the whole height.
            if (!serverLevel.m_6857_().m_61937_(target) || !serverLevel.m_8055_(target).m_247087_()) {
                return false;
            }
        }
        return true;
    }

    public void minimize(ServerPlayer player) {
        // Returns silently when either check fails, leaving the ship in place.
        if (!m_6542_(player) || !canManage(player)) {
            return;
        }
        releasePassengers();
        clearAutopilot();
        ItemStack item = LingzhouShipData.createShipItem(structureCopy());
        // With a full inventory the ship item is dropped at the player instead.
        if (!player.m_150109_().m_36054_(item)) {
            player.m_36176_(item, false);
        }
        player.m_6915_();
        m_146870_();
        player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.minimized"), true);
    }

    /**
     * previousAir is null when the ray starts inside a ship block.
     */
    public record RayHit(BlockPos localPos, @Nullable BlockPos previousAir, Vec3 location) {
        @Nullable
        public BlockPos previousAir() {
            return previousAir;
        }
    }

    private record VirtualMiningProgress(BlockPos localPos, long startTick, long lastUpdateTick) {
    }

    private record ShipMotion(Vec3 movement, float yaw) {
    }

    private record AutopilotPlan(Vec3 velocity, float yaw) {
    }

    private record PendingCarry(int sequence, Vec3 displacement) {
    }

    private static final class DeckCarryState {
        private final ArrayDeque<PendingCarry> pendingCarries = new ArrayDeque<>();
        private int lastSupportedTick = Integer.MIN_VALUE;
        private int lastTouchedTick;
    }
}
