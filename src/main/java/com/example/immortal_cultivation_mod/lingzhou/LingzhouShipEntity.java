package com.example.immortal_cultivation_mod.lingzhou;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class LingzhouShipEntity extends Entity implements Container, MenuProvider {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final EntityDataAccessor<CompoundTag> DATA_STRUCTURE =
            SynchedEntityData.m_135353_(LingzhouShipEntity.class, EntityDataSerializers.f_135042_);

    private static final int INPUT_TIMEOUT = 10;
    private static final int MAX_COLLISION_SAMPLES = 4096;
    private static final double MAX_COLLISION_STEP = 0.3D;
    private static final double FALL_ACCELERATION = 0.08D;
    private static final double TERMINAL_FALL_SPEED = -3.92D;
    private static final double AUTOPILOT_ARRIVAL_DISTANCE = 0.05D;
    private static final int AUTOPILOT_BLOCKED_TIMEOUT = 100;
    private static final int AUTOPILOT_AVOIDANCE_CLEAR_TICKS = 5;
    private static final double AUTOPILOT_AVOIDANCE_PROBE_STEP = 0.75D;
    private static final double AUTOPILOT_AVOIDANCE_PROBE_DISTANCE = 12.0D;
    private static final double AUTOPILOT_AVOIDANCE_FORWARD_PROBE = 0.75D;
    private static final int DECK_AIRBORNE_CARRY_TICKS = 20;
    private static final double DECK_AIRBORNE_MAX_HEIGHT = 3.0D;
    private static final int DECK_CARRY_STATE_TIMEOUT = 100;
    private static final int MAX_PENDING_PLAYER_CARRIES = 40;

    public static final int MODE_HOVER = 0;
    public static final int MODE_CRUISE = 1;
    public static final int MODE_ASCEND = 2;
    public static final int MODE_REVERSE = 3;
    public static final int MODE_HIGH_SPEED = 4;
    public static final int MODE_FALLING = 5;
    public static final int MODE_PRECISION = 6;

    public static final int CONTROL_PRECISION = 0;
    public static final int CONTROL_CRUISE = 1;
    public static final int CONTROL_HIGH_SPEED = 2;
    public static final int CONTROL_MODE_COUNT = 3;

    public static final int MIN_SPEED_LAYER = 1;
    public static final int MAX_SPEED_LAYER = 40;
    public static final int DEFAULT_SPEED_LAYER = 2;
    public static final double SPEED_MULTIPLIER_PER_LAYER = 0.5D;
    private static final int MAX_SPEED_STEPS_PER_PACKET = 8;

    private static final String TAG_CORE_ACTIVE = "LingzhouCoreActive";
    private static final String TAG_AUTOPILOT_ACTIVE = "AutopilotActive";
    private static final String TAG_AUTOPILOT_X = "AutopilotX";
    private static final String TAG_AUTOPILOT_Y = "AutopilotY";
    private static final String TAG_AUTOPILOT_Z = "AutopilotZ";

    private CompoundTag structure = new CompoundTag();
    private List<LingzhouShipData.ShipBlock> blocks = List.of();
    private Map<BlockPos, LingzhouShipData.ShipBlock> blockMap = Map.of();
    private List<BlockPos> collisionHull = List.of();
    /**
     * Slots 0 to 3 hold zhenpans and slot 4 holds the fuel item.
     */
    private final NonNullList<ItemStack> inventory = NonNullList.m_122780_(5, ItemStack.f_41583_);

    private LingzhouTier tier = LingzhouTier.LOW;
    private BlockPos coreLocal = BlockPos.f_121853_;
    private BlockPos helmLocal = BlockPos.f_121853_;
    private int minX;
    private int minY;
    private int minZ;
    private int maxX;
    private int maxY;
    private int maxZ;
    private int collisionMinX;
    private int collisionMinY;
    private int collisionMinZ;
    private int collisionMaxX;
    private int collisionMaxY;
    private int collisionMaxZ;

    private boolean inputForward;
    private boolean inputBack;
    private boolean inputLeft;
    private boolean inputRight;
    private boolean inputUp;
    private boolean inputDown;
    private int inputTicks;
    private float roll;
    private float previousRoll;

    private boolean coreActive = true;
    private double storedEnergy;
    private double currentConsumption;
    private int movementMode = MODE_HOVER;
    private int controlMode = CONTROL_CRUISE;
    private int speedLayer = DEFAULT_SPEED_LAYER;

    private boolean autopilotActive;
    private int autopilotTargetX;
    private int autopilotTargetY;
    private int autopilotTargetZ;
    private int autopilotBlockedTicks;
    private int autopilotAvoidanceDirection;
    private int autopilotAvoidanceClearTicks;

    private UUID owner;
    private UUID activePilot;
    private String ownerName = "";
    private boolean publicAccess;
    private boolean detachedDebris;
    @Nullable
    private Vec3 lastServerTickPosition;
    private final Map<UUID, VirtualMiningProgress> miningProgress = new HashMap<>();
    private final Map<UUID, DeckCarryState> deckCarryStates = new HashMap<>();
    private int nextCarrySequence = 1;

    private record VirtualMiningProgress(BlockPos localPos, long startTick, long lastUpdateTick) {
    }

    private static final class DeckCarryState {
        private final ArrayDeque<PendingCarry> pendingCarries = new ArrayDeque<>();
        /**
         * MIN_VALUE marks that support has never been recorded.
         */
        private int lastSupportedTick = Integer.MIN_VALUE;
        private int lastTouchedTick;
    }

    public LingzhouShipEntity(EntityType<? extends LingzhouShipEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_STRUCTURE, new CompoundTag());
    }

    public void setStructure(CompoundTag tag) {
        // A null tag becomes an empty one. The rebuild at the end uses the new field, so the field
        // must be set first.
        structure = tag == null ? new CompoundTag() : tag.m_6426_();
        this.f_19804_.m_135381_(DATA_STRUCTURE, structure.m_6426_());
        rebuildStructure();
    }

    public CompoundTag structureCopy() {
        // Runtime state is written back before re-encoding, so the returned tag reflects current
        // settings rather than stale ones.
        saveRuntimeToCore(false);
        structure = LingzhouShipData.encode(tier, blocks);
        return structure.m_6426_();
    }

    public List<LingzhouShipData.ShipBlock> blocks() { return blocks; }
    public LingzhouTier tier() { return tier; }
    public boolean hasRequiredZhenpans() {
        // Only the first requiredZhenpan slots count, in order. For a requirement of 2, a zhenpan
        // sitting only in slot 3 does not satisfy it.
        for (int i = 0; i < tier.requiredZhenpan(); i++) {
            if (!inventory.get(i).m_150930_((Item) ModItems.ZHENPAN.get())) return false;
        }
        return true;
    }
    public boolean coreActive() { return coreActive; }
    public double storedEnergy() { return storedEnergy; }
    public int energyCapacity() { return tier.energyCapacity(); }
    /**
     * Example: 200 blocks cost 20 + 20 = 40 per second.
     */
    public double baseConsumptionPerSecond() { return 20.0D + blocks.size() / 10.0D; }
    public double currentConsumptionPerSecond() { return coreActive ? currentConsumption : 0.0D; }
    /**
     * An inactive core always reports falling, whatever mode is stored.
     */
    public int movementMode() { return coreActive ? movementMode : MODE_FALLING; }
    public int controlMode() { return controlMode; }
    public int speedLayer() { return speedLayer; }
    /**
     * Layer 1 gives 0.5x, the default layer 2 gives 1.0x, and layer 40 gives 20x.
     */
    public double speedMultiplier() { return speedLayer * SPEED_MULTIPLIER_PER_LAYER; }
    public boolean autopilotActive() { return coreActive && autopilotActive; }
    public int autopilotTargetX() { return autopilotTargetX; }
    public int autopilotTargetY() { return autopilotTargetY; }
    public int autopilotTargetZ() { return autopilotTargetZ; }
    public String ownerName() { return ownerName; }
    public boolean publicAccess() { return publicAccess; }
    /**
     * Bounds are inclusive, so min 0 and max 4 give a size of 5.
     */
    public int hullSizeX() { return maxX - minX + 1; }
    public int hullSizeY() { return maxY - minY + 1; }
    public int hullSizeZ() { return maxZ - minZ + 1; }

    public double speedBlocksPerSecond() {
        // Velocity is stored per tick, and there are 20 ticks per second.
        return this.m_20184_().m_82553_() * 20.0D;
    }

    public double verticalSpeedBlocksPerSecond() {
        return this.m_20184_().f_82480_ * 20.0D;
    }

    public int installedZhenpans() {
        int count = 0;
        // Counts any zhenpan in slots 0 to 3, unlike hasRequiredZhenpans, which needs a contiguous
        // prefix.
        for (int i = 0; i < 4; i++) {
            if (inventory.get(i).m_150930_((Item) ModItems.ZHENPAN.get())) count++;
        }
        return count;
    }

    public boolean hasInfiniteFuel() {
        return inventory.get(4).m_150930_((Item) ModItems.INFINITE_SPIRIT_STONE.get());
    }

    public void claim(ServerPlayer player) {
        // Only the first claimant becomes owner; an existing owner is never replaced.
        if (owner == null) {
            owner = player.m_20148_();
            ownerName = player.m_36316_().getName();
            saveRuntimeToCore(false);
        }
    }

    /**
     * An unowned ship can be managed by anyone.
     */
    public boolean canManage(Player player) { return owner == null || owner.equals(player.m_20148_()) || player.m_20310_(2); }
    public boolean canPilot(Player player) { return publicAccess || canManage(player); }

    public void togglePublicAccess(ServerPlayer player) {
        // Claiming first means an unowned ship becomes owned by whoever toggles it, and that
        // player then passes the check.
        claim(player);
        if (!canManage(player)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.not_owner"), true);
            return;
        }
        publicAccess = !publicAccess;
        saveRuntimeToCore(false);
    }

    public void cycleControlMode(ServerPlayer player) {
        claim(player);
        if (!canManage(player)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.not_owner"), true);
            return;
        }
        // Wraps from the last mode back to 0.
        controlMode = (controlMode + 1) % CONTROL_MODE_COUNT;
        saveRuntimeToCore(false);
        // Pitch is 0.95, 1.05 or 1.15, depending on the new mode.
        m_9236_().m_5594_(null, m_20183_(), GameApi.soundValue(SoundEvents.f_12490_), SoundSource.BLOCKS,
                0.65F, 0.95F + controlMode * 0.1F);
        player.m_5661_(
                Component.m_237110_(
                        "message.immortal_cultivation_mod.lingzhou.control_mode_changed",
                        Component.m_237115_("screen.immortal_cultivation_mod.lingzhou.control." + controlModeKey(controlMode))
                ),
                true
        );
    }

    public void adjustSpeed(ServerPlayer player, int requestedSteps) {
        // A zero request returns before saving or playing a sound.
        if (requestedSteps == 0 || !acceptsPilotInput(player)) return;
        // The step is clamped per packet first, then the layer is clamped. Example: layer 38 with
        // a request of +20 becomes +8, which is capped at 40.
        int steps = Mth.m_14045_(requestedSteps, -MAX_SPEED_STEPS_PER_PACKET, MAX_SPEED_STEPS_PER_PACKET);
        speedLayer = Mth.m_14045_(speedLayer + steps, MIN_SPEED_LAYER, MAX_SPEED_LAYER);
        saveRuntimeToCore(false);
        // This is the per-tick speed scaled to per second for display. The result is not enforced
        // here.
        double targetBlocksPerSecond = tier.maximumSpeed()
                * controlSpeedMultiplier(controlMode)
                * speedMultiplier()
                * 20.0D;
        player.m_5661_(Component.m_237110_(
                "message.immortal_cultivation_mod.lingzhou.speed_changed",
                String.format(Locale.ROOT, "%.1f", speedMultiplier()),
                String.format(Locale.ROOT, "%.1f", targetBlocksPerSecond)
        ), true);
        m_9236_().m_5594_(null, m_20183_(), GameApi.soundValue(SoundEvents.f_12490_), SoundSource.BLOCKS,
                0.45F, Mth.m_14036_(0.75F + speedLayer * 0.025F, 0.75F, 1.75F));
    }

    public void setAutopilotTarget(ServerPlayer player, int x, int y, int z) {
        claim(player);
        if (!m_6542_(player) || !canManage(player)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.not_owner"), true);
            return;
        }
        if (!coreActive) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.autopilot_core_inactive"), true);
            return;
        }
        // Target is the ship origin; the whole hull must fit inside the world height.
        int lowestOrigin = m_9236_().m_141937_() - minY;
        int highestOrigin = m_9236_().m_151558_() - 1 - maxY;
        BlockPos destination = new BlockPos(x, y, z);
        if (y < lowestOrigin || y > highestOrigin || !m_9236_().m_6857_().m_61937_(destination)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.autopilot_invalid_target"), true);
            return;
        }

        autopilotTargetX = x;
        autopilotTargetY = y;
        autopilotTargetZ = z;
        autopilotActive = true;
        // Stale blocked time, avoidance state and held keys are cleared so they do not affect the
        // new route.
        autopilotBlockedTicks = 0;
        resetAutopilotAvoidance();
        clearInput();
        saveRuntimeToCore(false);
        m_9236_().m_5594_(null, m_20183_(), GameApi.soundValue(SoundEvents.f_12490_), SoundSource.BLOCKS,
                0.75F, 1.2F);
        player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.lingzhou.autopilot_started",
                x, y, z), true);
    }

    public void cancelAutopilot(ServerPlayer player) {
        if (!m_6542_(player) || !canManage(player)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.not_owner"), true);
            return;
        }
        // Cancelling when autopilot is off does nothing and sends no message.
        if (!autopilotActive) return;
        clearAutopilot();
        saveRuntimeToCore(false);
        player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.autopilot_cancelled"), true);
    }

    public boolean activateCore(ServerPlayer player) {
        claim(player);
        if (!canManage(player)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.not_owner"), true);
            return false;
        }
        // The checks short-circuit, so consumeOneFuel runs only when there is no infinite fuel and
        // no stored energy left. Energy is therefore never spent when it is not needed.
        if (!hasInfiniteFuel() && storedEnergy <= 0.0D && !consumeOneFuel()) {
            coreActive = false;
            movementMode = MODE_FALLING;
            saveRuntimeToCore(false);
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.need_fuel"), true);
            return false;
        }
        coreActive = true;
        movementMode = MODE_HOVER;
        saveRuntimeToCore(false);
        return true;
    }

    public void deactivateCore(ServerPlayer player) {
        if (!canManage(player)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.not_owner"), true);
            return;
        }
        // Deactivation also stops autopilot and drops held input, so nothing drives the ship while
        // it falls.
        coreActive = false;
        currentConsumption = 0.0D;
        movementMode = MODE_FALLING;
        clearAutopilot();
        clearInput();
        saveRuntimeToCore(false);
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11738_, SoundSource.BLOCKS, 1.2F, 0.65F);
    }

    public float roll(float partialTick) {
        return Mth.m_14179_(partialTick, previousRoll, roll);
    }

    public double cameraDistance() {
        // Example: a 20-wide hull gives 19, which is raised to the minimum of 10. A 100-wide hull
        // gives 71, which is capped at 64.
        double horizontal = Math.max(maxX - minX + 1, maxZ - minZ + 1);
        return Mth.m_14008_(horizontal * 0.65D + 6.0D, 10.0D, 64.0D);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (DATA_STRUCTURE.equals(key)) {
            // Whenever the synced structure changes, local block data is rebuilt from it.
            structure = this.f_19804_.m_135370_(DATA_STRUCTURE).m_6426_();
            rebuildStructure();
        }
    }

    private void rebuildStructure() {
        // An empty structure leaves the previously decoded blocks and bounds untouched.
        if (m_9236_() == null || structure.m_128456_()) return;
        blocks = LingzhouVirtualBlockConnections.refresh(m_9236_(), LingzhouShipData.decode(m_9236_(), structure));
        // blockMap must be rebuilt before the loop below, because isHull looks up neighbours in
        // it.
        blockMap = LingzhouShipData.byPosition(blocks);
        tier = LingzhouTier.byLevel(structure.m_128451_("Tier"));
        minX = structure.m_128451_("MinX");
        minY = structure.m_128451_("MinY");
        minZ = structure.m_128451_("MinZ");
        maxX = structure.m_128451_("MaxX");
        maxY = structure.m_128451_("MaxY");
        maxZ = structure.m_128451_("MaxZ");

        List<BlockPos> hull = new ArrayList<>();
        // Reset each rebuild so a structure without a core or helm does not keep positions from
        // the previous one.
        coreLocal = BlockPos.f_121853_;
        helmLocal = BlockPos.f_121853_;
        boolean foundCore = false;
        for (LingzhouShipData.ShipBlock block : blocks) {
            // If several cores or helms exist, the last one in block order wins.
            if (block.state().m_60734_() instanceof LingzhouCoreBlock) {
                coreLocal = block.localPos();
                foundCore = true;
            }
            if (block.state().m_60713_((Block) ModBlocks.LINGZHOU_HELM.get())) helmLocal = block.localPos();
            // Blocks with an empty collision shape never take part in collision, even on the
            // surface.
            if (!block.state().m_60812_(m_9236_(), BlockPos.f_121853_).m_83281_() && isHull(block.localPos())) {
                hull.add(block.localPos());
            }
        }
        // A coreless structure whose blocks all look interior falls back to using every block.
        // With a core present, an empty hull stays empty.
        if (!foundCore && hull.isEmpty() && !blocks.isEmpty()) {
            for (LingzhouShipData.ShipBlock block : blocks) hull.add(block.localPos());
        }
        // Bounds are taken from the full hull before sampling, so dropping sampled-out blocks
        // never shrinks the collision box.
        rebuildCollisionBounds(hull);
        // Large hulls are evenly sampled down to a fixed number of collision points.
        if (hull.size() > MAX_COLLISION_SAMPLES) {
            List<BlockPos> sampled = new ArrayList<>(MAX_COLLISION_SAMPLES);
            // Worked example: 10,000 hull blocks give a stride of about 2.44, so index 4095 reads
            // position 9997. The Math.min guard keeps floating-point rounding from ever indexing
            // past the last element.
            double stride = hull.size() / (double) MAX_COLLISION_SAMPLES;
            for (int index = 0; index < MAX_COLLISION_SAMPLES; index++) {
                sampled.add(hull.get(Math.min(hull.size() - 1, (int) Math.floor(index * stride))));
            }
            collisionHull = List.copyOf(sampled);
        } else {
            collisionHull = List.copyOf(hull);
        }
        // Blocks without any core are treated as debris: the inventory is wiped and the ship is
        // forced to fall. An empty block list is never debris.
        detachedDebris = !blocks.isEmpty() && !foundCore;
        if (detachedDebris) {
            inventory.clear();
            coreActive = false;
            currentConsumption = 0.0D;
            movementMode = MODE_FALLING;
            clearAutopilot();
        } else {
            loadRuntimeFromCore();
        }
        m_6210_();
    }

    private void rebuildCollisionBounds(List<BlockPos> hull) {
        // An empty hull collapses the bounds to the origin.
        if (hull.isEmpty()) {
            collisionMinX = collisionMinY = collisionMinZ = 0;
            collisionMaxX = collisionMaxY = collisionMaxZ = 0;
            return;
        }
        BlockPos first = GameApi.getFirst(hull);
        collisionMinX = collisionMaxX = first.m_123341_();
        collisionMinY = collisionMaxY = first.m_123342_();
        collisionMinZ = collisionMaxZ = first.m_123343_();
        for (int index = 1; index < hull.size(); index++) {
            BlockPos pos = hull.get(index);
            collisionMinX = Math.min(collisionMinX, pos.m_123341_());
            collisionMinY = Math.min(collisionMinY, pos.m_123342_());
            collisionMinZ = Math.min(collisionMinZ, pos.m_123343_());
            collisionMaxX = Math.max(collisionMaxX, pos.m_123341_());
            collisionMaxY = Math.max(collisionMaxY, pos.m_123342_());
            collisionMaxZ = Math.max(collisionMaxZ, pos.m_123343_());
        }
    }

    // A block is part of the hull when at least one neighbour is missing or has no collision shape.
    private boolean isHull(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            LingzhouShipData.ShipBlock neighbor = blockMap.get(pos.m_121945_(direction));
            if (neighbor == null || neighbor.state().m_60812_(m_9236_(), BlockPos.f_121853_).m_83281_()) return true;
        }
        return false;
    }

}
