/*
 * Simulates a buildable flying vessel as a single entity whose blocks exist only as a list of
 * local positions and states. That list is rotated by the entity yaw around the entity origin
 * whenever world coordinates are needed. On the server, each tick reads pilot input or the
 * autopilot plan and burns energy from a five-slot inventory. It then advances the motion through
 * a sampled hull collision test, carries entities standing on the deck, and runs virtual fire.
 * Player interaction ray-marches into the local grid to mine, place, ignite, open containers or
 * mount the helm. Every structural edit goes through updateBlocks, which writes runtime state into
 * the core block's tag, splits off disconnected pieces as debris entities and resyncs the encoded
 * structure to clients. Anchoring and debris settling write the blocks back into the real world
 * and then remove the entity.
 */
package com.example.immortal_cultivation_mod.lingzhou;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.example.immortal_cultivation_mod.mixin.ProjectileInvoker;
import com.example.immortal_cultivation_mod.network.LingzhouPayloads;
import com.example.immortal_cultivation_mod.screen.LingzhouCoreMenu;
import com.example.immortal_cultivation_mod.spell.JindanCreativeFlight;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.ForgeEventFactory;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Also serves as the core's five-slot container and menu provider. Slots 0 to 3 take the zhenpan
 * item and slot 4 takes fuel. m_6596_ re-encodes the structure after any inventory change, so slot
 * contents travel inside the core block's tag.
 */
public final class LingzhouShipEntity extends Entity implements Container, MenuProvider {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Carries a copy of the encoded structure to clients. When it changes, m_7350_ copies it back
     * into the structure field and rebuilds the block list on that side.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_STRUCTURE = SynchedEntityData.m_135353_(LingzhouShipEntity.class,
            EntityDataSerializers.f_135042_);

    /**
     * Matches the value setPilotInput stores in inputTicks. The tick counts it down and clears the
     * six input flags once it runs out, so a pilot must keep sending input packets.
     */
    private static final int INPUT_TIMEOUT = 10;
    /**
     * Upper bound on the number of hull positions kept for world collision. rebuildStructure
     * samples larger hulls evenly down to this count.
     */
    private static final int MAX_COLLISION_SAMPLES = 4096;
    /**
     * Largest distance one collision sub-step may cover. collideMovement divides a tick's
     * translation, or the arc swept by rotation, into pieces no longer than 0.3 blocks.
     */
    private static final double MAX_COLLISION_STEP = 0.3D;
    /**
     * Downward acceleration per tick and its floor, applied only while the core is inactive. The
     * speed grows by 0.08 each tick until it reaches -3.92 blocks per tick.
     */
    private static final double FALL_ACCELERATION = 0.08D;
    private static final double TERMINAL_FALL_SPEED = -3.92D;
    /**
     * Arrival radius for the autopilot. The code compares squared distances against 0.05 * 0.05 =
     * 0.0025.
     */
    private static final double AUTOPILOT_ARRIVAL_DISTANCE = 0.05D;
    /**
     * Number of ticks without progress, not counting deliberate climbs or dives around an
     * obstacle, before the autopilot gives up and reports that it is blocked.
     */
    private static final int AUTOPILOT_BLOCKED_TIMEOUT = 100;
    /**
     * Number of consecutive ticks with a clear forward path needed before the autopilot drops its
     * vertical avoidance direction.
     */
    private static final int AUTOPILOT_AVOIDANCE_CLEAR_TICKS = 5;
    /**
     * Vertical probe spacing, maximum probe height and forward look-ahead used when choosing
     * whether to slip over or under an obstacle: 16 probes of 0.75 each up to 12 blocks.
     */
    private static final double AUTOPILOT_AVOIDANCE_PROBE_STEP = 0.75D;
    private static final double AUTOPILOT_AVOIDANCE_PROBE_DISTANCE = 12.0D;
    private static final double AUTOPILOT_AVOIDANCE_FORWARD_PROBE = 0.75D;
    /**
     * Grace window and height band for keeping a recently supported entity attached to the deck
     * after it leaves the floor, for example during a jump.
     */
    private static final int DECK_AIRBORNE_CARRY_TICKS = 20;
    private static final double DECK_AIRBORNE_MAX_HEIGHT = 3.0D;
    /**
     * Deck carry records not touched for more than 100 ticks are dropped at the start of each
     * server tick.
     */
    private static final int DECK_CARRY_STATE_TIMEOUT = 100;
    /**
     * When this many carry packets are still unacknowledged for one player, syncPlayerCarry falls
     * back to a full position correction.
     */
    private static final int MAX_PENDING_PLAYER_CARRIES = 40;

    /**
     * Values of movementMode. movementMultiplier scales the per-second consumption by the mode,
     * and clients can read the mode through movementMode().
     */
    public static final int MODE_HOVER = 0;
    public static final int MODE_CRUISE = 1;
    public static final int MODE_ASCEND = 2;
    public static final int MODE_REVERSE = 3;
    public static final int MODE_HIGH_SPEED = 4;
    public static final int MODE_FALLING = 5;
    public static final int MODE_PRECISION = 6;

    /**
     * Values of controlMode. cycleControlMode steps through them modulo CONTROL_MODE_COUNT, and
     * the control helpers further down map each value to speed, climb rate and steering response.
     */
    public static final int CONTROL_PRECISION = 0;
    public static final int CONTROL_CRUISE = 1;
    public static final int CONTROL_HIGH_SPEED = 2;
    public static final int CONTROL_MODE_COUNT = 3;

    /**
     * The speed layer multiplies the selected control speed by layer * 0.5. The default layer 2
     * therefore gives x1.0 and the top layer 40 gives x20.
     */
    public static final int MIN_SPEED_LAYER = 1;
    public static final int MAX_SPEED_LAYER = 40;
    public static final int DEFAULT_SPEED_LAYER = 2;
    public static final double SPEED_MULTIPLIER_PER_LAYER = 0.5D;
    /**
     * A single speed packet may move the layer by at most 8 steps in either direction.
     */
    private static final int MAX_SPEED_STEPS_PER_PACKET = 8;

    private static final String TAG_CORE_ACTIVE = "LingzhouCoreActive";
    private static final String TAG_AUTOPILOT_ACTIVE = "AutopilotActive";
    private static final String TAG_AUTOPILOT_X = "AutopilotX";
    private static final String TAG_AUTOPILOT_Y = "AutopilotY";
    private static final String TAG_AUTOPILOT_Z = "AutopilotZ";

    /**
     * Last encoded form of the structure, rebuilt from blocks on every edit. rebuildStructure
     * returns without changes while this tag is empty.
     */
    private CompoundTag structure = new CompoundTag();
    /**
     * Immutable list of every block, in local coordinates centred on integer x and z. Cell (0,0,0)
     * spans x -0.5 to 0.5 and y 0 to 1.
     */
    private List<LingzhouShipData.ShipBlock> blocks = List.of();

    /**
     * Lookup of blocks by local position, derived from blocks. Collision, floor and ray tests use
     * it instead of scanning the list.
     */
    private Map<BlockPos, LingzhouShipData.ShipBlock> blockMap = Map.of();
    /**
     * Solid blocks with at least one exposed face, capped at MAX_COLLISION_SAMPLES. wouldCollide
     * tests only these positions against the world.
     */
    private List<BlockPos> collisionHull = List.of();

    /**
     * Slots 0 to 3 hold zhenpans and slot 4 holds fuel. loadRuntimeFromCore refills them from the
     * core tag after every rebuild.
     */
    private final NonNullList<ItemStack> inventory = NonNullList.m_122780_(5, ItemStack.f_41583_);

    /**
     * Falls back to the origin when no core or helm is found. The helm fallback gives
     * shipForwardVector and pilotStandingPosition a defined starting cell.
     */
    private LingzhouTier tier = LingzhouTier.LOW;
    private BlockPos coreLocal = BlockPos.f_121853_;
    private BlockPos helmLocal = BlockPos.f_121853_;
    /**
     * Local bounds read from the structure tag. They size the entity box, the camera distance and
     * the rotation radius used in collision stepping.
     */
    private int minX;
    private int minY;
    private int minZ;
    private int maxX;
    private int maxY;
    private int maxZ;
    /**
     * Bounds of the collision hull only, before sampling. transformedCollisionBounds pads them and
     * rotates them into a world box for ship-to-ship tests.
     */
    private int collisionMinX;
    private int collisionMinY;
    private int collisionMinZ;
    private int collisionMaxX;
    private int collisionMaxY;
    private int collisionMaxZ;

    /**
     * Latest pilot input packet. inputTicks counts down each server tick, and the flags are
     * cleared when it runs out or no pilot is found.
     */
    private boolean inputForward;
    private boolean inputBack;
    private boolean inputLeft;
    private boolean inputRight;
    private boolean inputUp;
    private boolean inputDown;
    private int inputTicks;

    /**
     * Visual bank angle. previousRoll holds the prior tick's value so roll(partialTick) can
     * interpolate between frames.
     */
    private float roll;
    private float previousRoll;

    /**
     * Runtime state mirrored into the core block's tag by saveRuntimeToCore, so it survives
     * minimizing and re-placing the ship.
     */
    private boolean coreActive = true;
    private double storedEnergy;
    /**
     * Consumption in energy per second for the current tick. currentConsumptionPerSecond reports 0
     * while the core is off.
     */
    private double currentConsumption;
    private int movementMode = MODE_HOVER;
    private int controlMode = CONTROL_CRUISE;
    private int speedLayer = DEFAULT_SPEED_LAYER;

    /**
     * Autopilot target as block coordinates. autopilotTargetPosition turns them into the block
     * centre in x and z and the block bottom in y.
     */
    private boolean autopilotActive;
    private int autopilotTargetX;
    private int autopilotTargetY;
    private int autopilotTargetZ;
    /**
     * Count of ticks without progress. It is reset whenever progress is made or while the ship is
     * deliberately climbing or diving around an obstacle.
     */
    private int autopilotBlockedTicks;
    private int autopilotAvoidanceDirection; // 1 = slip over the obstacle, -1 = slip under it.
    /**
     * Consecutive ticks with a clear forward path while avoidance is active. Reaching 5 resets the
     * avoidance direction.
     */
    private int autopilotAvoidanceClearTicks;

    /**
     * Null means unclaimed. Any player may manage an unclaimed ship, and claim assigns the first
     * player who uses a management action.
     */
    @Nullable
    private UUID owner;
    /**
     * The last player accepted as pilot. It lets a player who is not riding, but stays within
     * range of the helm exit point, keep steering.
     */
    private UUID activePilot;
    private String ownerName = "";
    private boolean publicAccess;

    /**
     * True when the block list is not empty but has no core. Such a ship never draws power, has no
     * inventory, and settles into the world when its fall stops.
     */
    private boolean detachedDebris;

    /**
     * Position at the end of the previous server tick. A mismatch at the next tick start is logged
     * as an external correction.
     */
    @Nullable
    private Vec3 lastServerTickPosition;

    /**
     * Per-player state keyed by UUID: mining progress that expires after 2 ticks without update,
     * and deck carry records that expire after 100 untouched ticks.
     */
    private final Map<UUID, VirtualMiningProgress> miningProgress = new HashMap<>();
    private final Map<UUID, DeckCarryState> deckCarryStates = new HashMap<>();
    /**
     * Shared storage views for virtual containers that are open, keyed by local position, plus a
     * viewer count. The view is dropped when the last viewer closes it.
     */
    private final Map<BlockPos, SimpleContainer> openVirtualContainers = new HashMap<>();
    private final Map<BlockPos, Integer> virtualContainerViewers = new HashMap<>();

    /**
     * Sequence number shared by all players' carry packets. It wraps from Integer.MAX_VALUE back
     * to 1 and so never becomes 0 or negative.
     */
    private int nextCarrySequence = 1;

    /**
     * startTick fixes when the current dig began. lastUpdateTick lets the tick drop progress that
     * stopped receiving updates.
     */
    private record VirtualMiningProgress(BlockPos localPos, long startTick, long lastUpdateTick) {
    }

    /**
     * Per-entity deck bookkeeping. pendingCarries holds displacements sent to a client but not yet
     * acknowledged, in sequence order.
     */
    private static final class DeckCarryState {
        private final ArrayDeque<PendingCarry> pendingCarries = new ArrayDeque<>();
        /**
         * Integer.MIN_VALUE marks "not supported". wasDeckSupportedRecently treats that value as
         * never supported.
         */
        private int lastSupportedTick = Integer.MIN_VALUE;
        private int lastTouchedTick;
    }

    /**
     * Both flags set here are reapplied at the start of every tick, so other code that changes
     * them has no lasting effect.
     */
    public LingzhouShipEntity(EntityType<? extends LingzhouShipEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Gives the synced structure entry an empty tag as its starting value. rebuildStructure treats
     * an empty tag as "nothing to build".
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_STRUCTURE, new CompoundTag());
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }

    /**
     * Keeps two separate copies, one for the field and one for the synced data, so the caller's
     * tag is never shared. A null tag becomes an empty tag, and rebuildStructure then leaves the
     * previous blocks and derived fields untouched.
     */
    public void setStructure(CompoundTag tag) {
        structure = tag == null ? new CompoundTag() : tag.m_6426_();
        this.f_19804_.m_135381_(DATA_STRUCTURE, structure.m_6426_());
        rebuildStructure();
    }

    /**
     * Writes the inventory and runtime values into the core block's tag first, so the re-encoded
     * structure carries them. Callers receive a copy of the result.
     */
    public CompoundTag structureCopy() {
        saveRuntimeToCore(false);
        structure = LingzhouShipData.encode(tier, blocks);
        return structure.m_6426_();
    }

    public List<LingzhouShipData.ShipBlock> blocks() { return blocks; }
    public LingzhouTier tier() { return tier; }
    /**
     * Checks only the first requiredZhenpan() slots, in order. A tier needing 2 passes with
     * zhenpans in slots 0 and 1; a zhenpan only in slot 2 does not count.
     */
    public boolean hasRequiredZhenpans() {
        for (int i = 0; i < tier.requiredZhenpan(); i++) {
            if (!inventory.get(i).m_150930_((Item) ModItems.ZHENPAN.get())) return false;
        }
        return true;
    }
    public boolean coreActive() { return coreActive; }
    public double storedEnergy() { return storedEnergy; }
    public int energyCapacity() { return tier.energyCapacity(); }

    /**
     * Flat 20 per second plus 0.1 per block. A 300-block ship uses 20 + 30 = 50 per second while
     * hovering.
     */
    public double baseConsumptionPerSecond() { return 20.0D + blocks.size() / 10.0D; }
    public double currentConsumptionPerSecond() { return coreActive ? currentConsumption : 0.0D; }

    /**
     * Reports falling whenever the core is off, whatever movementMode last held.
     */
    public int movementMode() { return coreActive ? movementMode : MODE_FALLING; }
    public int controlMode() { return controlMode; }
    public int speedLayer() { return speedLayer; }

    /**
     * Layer 3 gives 1.5, layer 40 gives 20.0.
     */
    public double speedMultiplier() { return speedLayer * SPEED_MULTIPLIER_PER_LAYER; }
    public boolean autopilotActive() { return coreActive && autopilotActive; }
    public int autopilotTargetX() { return autopilotTargetX; }
    public int autopilotTargetY() { return autopilotTargetY; }
    public int autopilotTargetZ() { return autopilotTargetZ; }
    public String ownerName() { return ownerName; }
    public boolean publicAccess() { return publicAccess; }

    /**
     * Inclusive sizes. A hull spanning minX -3 to maxX 3 is 7 blocks wide.
     */
    public int hullSizeX() { return maxX - minX + 1; }
    public int hullSizeY() { return maxY - minY + 1; }
    public int hullSizeZ() { return maxZ - minZ + 1; }

    /**
     * Motion is stored per tick, so multiplying by 20 gives blocks per second at the normal tick
     * rate.
     */
    public double speedBlocksPerSecond() {
        return this.m_20184_().m_82553_() * 20.0D;
    }

    public double verticalSpeedBlocksPerSecond() {
        return this.m_20184_().f_82480_ * 20.0D;
    }

    /**
     * Counts all four zhenpan slots whatever the tier requires. It is a display count, unlike
     * hasRequiredZhenpans.
     */
    public int installedZhenpans() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (inventory.get(i).m_150930_((Item) ModItems.ZHENPAN.get())) count++;
        }
        return count;
    }

    public boolean hasInfiniteFuel() {
        return inventory.get(4).m_150930_((Item) ModItems.INFINITE_SPIRIT_STONE.get());
    }

    /**
     * Takes effect only while the ship is unowned. Most management actions call it first, so the
     * first player to use one becomes the owner before the permission check runs.
     */
    public void claim(ServerPlayer player) {
        if (owner == null) {
            owner = player.m_20148_();
            ownerName = player.m_36316_().getName();
            saveRuntimeToCore(false);
        }
    }

    /**
     * Unowned ships are manageable by anyone. Otherwise the player must be the owner or pass the
     * m_20310_ check at level 2. Piloting also allows anyone while public access is on.
     */
    public boolean canManage(Player player) { return owner == null || owner.equals(player.m_20148_()) || player.m_20310_(2); }
    public boolean canPilot(Player player) { return publicAccess || canManage(player); }

    /**
     * Claiming first means an unowned ship becomes owned by this player, whose permission check
     * then passes.
     */
    public void togglePublicAccess(ServerPlayer player) {
        claim(player);
        if (!canManage(player)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.not_owner"), true);
            return;
        }
        publicAccess = !publicAccess;
        saveRuntimeToCore(false);
    }

    /**
     * Cycles 1 (cruise) -> 2 (high speed) -> 0 (precision) -> 1. The click pitch rises by 0.1 per
     * mode index, from 0.95 for precision to 1.15 for high speed.
     */
    public void cycleControlMode(ServerPlayer player) {
        claim(player);
        if (!canManage(player)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.not_owner"), true);
            return;
        }
        controlMode = (controlMode + 1) % CONTROL_MODE_COUNT;
        saveRuntimeToCore(false);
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

    /**
     * Silently ignores zero steps and players who may not pilot. A request of 20 steps is clamped
     * to 8, and layer 38 plus 8 is clamped to 40. The reported target speed is tier maximum per
     * tick times the control multiplier times the layer multiplier times 20.
     */
    public void adjustSpeed(ServerPlayer player, int requestedSteps) {
        if (requestedSteps == 0 || !acceptsPilotInput(player)) return;
        int steps = Mth.m_14045_(requestedSteps, -MAX_SPEED_STEPS_PER_PACKET, MAX_SPEED_STEPS_PER_PACKET);
        speedLayer = Mth.m_14045_(speedLayer + steps, MIN_SPEED_LAYER, MAX_SPEED_LAYER);
        saveRuntimeToCore(false);
        double targetBlocksPerSecond = tier.maximumSpeed()
                * controlSpeedMultiplier(controlMode)
                * speedMultiplier()
                * 20.0D;
        player.m_5661_(Component.m_237110_(
                "message.immortal_cultivation_mod.lingzhou.speed_changed",
                String.format(Locale.ROOT, "%.1f", speedMultiplier()),
                String.format(Locale.ROOT, "%.1f", targetBlocksPerSecond)
        ), true);
        // Pitch rises 0.025 per layer: layer 2 gives 0.8, and layer 40 gives 1.75, which is also
        // the clamp limit.
        m_9236_().m_5594_(null, m_20183_(), GameApi.soundValue(SoundEvents.f_12490_), SoundSource.BLOCKS,
                0.45F, Mth.m_14036_(0.75F + speedLayer * 0.025F, 0.75F, 1.75F));
    }

    /**
     * Requires the player to be near enough by m_6542_ and permitted to manage, and the core to be
     * on. The target must leave the whole hull inside the level's height range and pass the
     * level's bounds check.
     */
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
        // With a lower height bound of -64 and minY -3, the lowest valid origin is -61, which puts
        // the bottom block at -64. With an exclusive upper bound of 320 and maxY 5, the highest
        // valid origin is 314, which puts the top block at 319.
        int highestOrigin = m_9236_().m_151558_() - 1 - maxY;
        BlockPos destination = new BlockPos(x, y, z);
        if (y < lowestOrigin || y > highestOrigin || !m_9236_().m_6857_().m_61937_(destination)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.autopilot_invalid_target"), true);
            return;
        }

        // Starting a route clears any blocked count, avoidance state and held pilot input, so
        // stale input does not cancel the autopilot on the next tick.
        autopilotTargetX = x;
        autopilotTargetY = y;
        autopilotTargetZ = z;
        autopilotActive = true;
        autopilotBlockedTicks = 0;
        resetAutopilotAvoidance();
        clearInput();
        saveRuntimeToCore(false);
        m_9236_().m_5594_(null, m_20183_(), GameApi.soundValue(SoundEvents.f_12490_), SoundSource.BLOCKS,
                0.75F, 1.2F);
        player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.lingzhou.autopilot_started",
                x, y, z), true);
    }

    /**
     * Checks permission before it looks at whether an autopilot is active, so an unauthorised
     * player gets the refusal message even when nothing would be cancelled.
     */
    public void cancelAutopilot(ServerPlayer player) {
        if (!m_6542_(player) || !canManage(player)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.not_owner"), true);
            return;
        }
        if (!autopilotActive) return;
        clearAutopilot();
        saveRuntimeToCore(false);
        player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.autopilot_cancelled"), true);
    }

    /**
     * Needs permission and the tier's zhenpans. Unless slot 4 holds the infinite stone, it also
     * needs some stored energy or one fuel item that consumeOneFuel can burn. When fuel is
     * missing, the core is explicitly switched off and set to falling.
     */
    public boolean activateCore(ServerPlayer player) {
        claim(player);
        if (!canManage(player)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.not_owner"), true);
            return false;
        }
        if (!hasRequiredZhenpans()) {
            player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.lingzhou.need_zhenpan", tier.requiredZhenpan()), true);
            return false;
        }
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

    /**
     * Turning the core off also clears autopilot, input and consumption. The next tick then
     * applies falling physics.
     */
    public void deactivateCore(ServerPlayer player) {
        if (!canManage(player)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.not_owner"), true);
            return;
        }
        coreActive = false;
        currentConsumption = 0.0D;
        movementMode = MODE_FALLING;
        clearAutopilot();
        clearInput();
        saveRuntimeToCore(false);
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11738_, SoundSource.BLOCKS, 1.2F, 0.65F);
    }

    /**
     * Interpolates from last tick's roll to this tick's roll for rendering between ticks.
     */
    public float roll(float partialTick) {
        return Mth.m_14179_(partialTick, previousRoll, roll);
    }

    /**
     * Uses the wider horizontal extent. A 20-block hull gives 20 * 0.65 + 6 = 19, and results are
     * clamped to between 10 and 64.
     */
    public double cameraDistance() {
        double horizontal = Math.max(maxX - minX + 1, maxZ - minZ + 1);
        return Mth.m_14008_(horizontal * 0.65D + 6.0D, 10.0D, 64.0D);
    }

    /**
     * Runs on both sides when synced data changes. For the structure entry it copies the tag and
     * rebuilds the block list, so clients see edits made on the server.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (DATA_STRUCTURE.equals(key)) {
            structure = this.f_19804_.m_135370_(DATA_STRUCTURE).m_6426_();
            rebuildStructure();
        }
    }

    /**
     * Rebuilds every derived field from the structure tag: the block list, which has its
     * connection states refreshed, the position map, the tier, the bounds, the core and helm
     * cells, and the collision hull. It then reloads runtime state from the core, or puts the
     * entity into debris mode when no core exists.
     */
    private void rebuildStructure() {
        if (m_9236_() == null || structure.m_128456_()) return;
        // The decoded blocks pass through LingzhouVirtualBlockConnections.refresh before use, so
        // what the ship keeps is the refreshed list, not the raw decoded one.
        blocks = LingzhouVirtualBlockConnections.refresh(m_9236_(), LingzhouShipData.decode(m_9236_(), structure));
        blockMap = LingzhouShipData.byPosition(blocks);
        tier = LingzhouTier.byLevel(structure.m_128451_("Tier"));
        minX = structure.m_128451_("MinX");
        minY = structure.m_128451_("MinY");
        minZ = structure.m_128451_("MinZ");
        maxX = structure.m_128451_("MaxX");
        maxY = structure.m_128451_("MaxY");
        maxZ = structure.m_128451_("MaxZ");

        // Core and helm default to the origin and are overwritten by the matching block. If
        // several blocks match, the last one in list order wins.
        List<BlockPos> hull = new ArrayList<>();
        coreLocal = BlockPos.f_121853_;
        helmLocal = BlockPos.f_121853_;
        boolean foundCore = false;
        for (LingzhouShipData.ShipBlock block : blocks) {
            if (block.state().m_60734_() instanceof LingzhouCoreBlock) {
                coreLocal = block.localPos();
                foundCore = true;
            }
            if (block.state().m_60713_(ModBlocks.LINGZHOU_HELM.get())) helmLocal = block.localPos();
            // Only blocks with a non-empty collision shape and an exposed face enter the hull.
            // Shapes are taken at the zero position because virtual blocks have no real world
            // position.
            if (!block.state().m_60812_(m_9236_(), BlockPos.f_121853_).m_83281_() && isHull(block.localPos())) {
                hull.add(block.localPos());
            }
        }
        // A coreless group made only of non-colliding blocks would otherwise have no collision at
        // all. Using every block keeps such debris able to land.
        if (!foundCore && hull.isEmpty() && !blocks.isEmpty()) {
            for (LingzhouShipData.ShipBlock block : blocks) hull.add(block.localPos());
        }
        rebuildCollisionBounds(hull);
        // Large hulls are evenly sampled down to a fixed number of collision points.
        if (hull.size() > MAX_COLLISION_SAMPLES) {
            List<BlockPos> sampled = new ArrayList<>(MAX_COLLISION_SAMPLES);
            // Evenly spaced picks. With 10000 hull blocks the stride is about 2.44, so indices 0,
            // 2, 4, 7 and so on are kept, 4096 in total. The min guard keeps the last pick in
            // range.
            double stride = hull.size() / (double) MAX_COLLISION_SAMPLES;
            for (int index = 0; index < MAX_COLLISION_SAMPLES; index++) {
                sampled.add(hull.get(Math.min(hull.size() - 1, (int) Math.floor(index * stride))));
            }
            collisionHull = List.copyOf(sampled);
        } else {
            collisionHull = List.copyOf(hull);
        }
        // A ship that lost its core is inert: the inventory is emptied, power is cut and the
        // autopilot is cleared instead of reading stale core data.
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
        // Called after the bounds change so the entity's size and box are recomputed from the new
        // extents.
        m_6210_();
    }

    /**
     * Tracks the hull's own extents. An empty hull collapses to a single origin cell, which keeps
     * transformedCollisionBounds finite.
     */
    private void rebuildCollisionBounds(List<BlockPos> hull) {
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

    /**
     * Result of collideMovement: the translation that could actually be applied this tick, and the
     * yaw reached.
     */
    private record ShipMotion(Vec3 movement, float yaw) {
    }

    /**
     * Velocity and yaw the autopilot wants for this tick, before collision stepping.
     */
    private record AutopilotPlan(Vec3 velocity, float yaw) {
    }

    /**
     * One server tick in order: expire stale per-player state, resolve the pilot and input,
     * possibly cancel the autopilot, pick the mode and pay energy, build a velocity, step it
     * through collision, apply position and yaw, check autopilot arrival or blockage, carry deck
     * entities, run fire, then settle debris that has landed.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20242_(true);
        this.f_19794_ = true;
        // Roll is saved before it changes so roll(partialTick) can interpolate. This runs on
        // clients too, before the early return.
        this.previousRoll = this.roll;

        // Clients do nothing more. Position and motion come from the server, and clients only
        // rebuild blocks through synced data.
        if (this.m_9236_().f_46443_) {
            return;
        }

        long gameTime = this.m_9236_().m_46467_();
        // Mining needs an update at least every 2 game ticks. A player who stops sending
        // continueVirtualMining loses the dig progress.
        this.miningProgress.entrySet().removeIf(entry -> gameTime - entry.getValue().lastUpdateTick() > 2L);
        // Deck carry records untouched for more than 100 ticks are discarded.
        this.deckCarryStates.entrySet().removeIf(entry -> this.f_19797_ - entry.getValue().lastTouchedTick > 100);
        Vec3 oldPosition = this.m_20182_();
        float oldYaw = this.m_146908_();
        // Resolved before the input decay, because a missing pilot clears input immediately.
        LivingEntity pilot = this.resolvePilot();
        // The squared-distance threshold 1e-8 means a shift of about 0.0001 blocks since the end
        // of last tick is logged, but only while someone is piloting.
        if (pilot != null && this.lastServerTickPosition != null
                && oldPosition.m_82557_(this.lastServerTickPosition) > 1.0E-8) {
            LOGGER.warn("[LingzhouDebug] external position correction ship={} expected={} actual={}",
                    this.m_19879_(), formatVector(this.lastServerTickPosition), formatVector(oldPosition));
        }

        // Post-decrement: after a packet sets 10, the flags survive the ticks that see 10 down to
        // 1 and are cleared on the tick that sees 0, giving ten ticks of held input per packet.
        if (pilot == null || this.inputTicks-- <= 0) {
            this.clearInput();
        }

        // Each direction is the OR of the latest packet and the pilot entity's own impulse fields:
        // a value above 0.01 on f_20902_ means forward, and a positive f_20900_ means left. Up
        // comes only from packets; down also follows the pilot's m_6144_ check.
        boolean forward = this.inputForward
                || (pilot != null && pilot.f_20902_ > 0.01F);
        boolean back = this.inputBack
                || (pilot != null && pilot.f_20902_ < -0.01F);
        boolean left = this.inputLeft
                || (pilot != null && pilot.f_20900_ > 0.01F);
        boolean right = this.inputRight
                || (pilot != null && pilot.f_20900_ < -0.01F);
        boolean up = this.inputUp;
        boolean down = this.inputDown
                || (pilot != null && pilot.m_6144_());
        // Any manual direction at all cancels an active autopilot and tells the pilot why, so a
        // human always overrides the route.
        boolean manualInput = forward || back || left || right || up || down;
        if (this.autopilotActive && manualInput) {
            this.clearAutopilot();
            this.saveRuntimeToCore(false);
            if (pilot instanceof ServerPlayer serverPlayer) {
                serverPlayer.m_5661_(Component
                        .m_237115_("message.immortal_cultivation_mod.lingzhou.autopilot_manual_override"), true);
            }
        }

        Vec3 velocity = this.m_20184_();
        float turn = 0.0F;
        float desiredYaw = oldYaw;

        // Mode comes from the autopilot or the inputs. The per-tick cost is consumption divided by
        // 20: base 50 in cruise (x1.2) is 60 per second, or 3 per tick.
        if (this.coreActive) {
            this.movementMode = this.autopilotActive
                    ? this.calculateAutopilotMovementMode()
                    : this.calculateMovementMode(velocity, forward, back, left, right, up);
            this.currentConsumption = this.baseConsumptionPerSecond()
                    * movementMultiplier(this.movementMode);
            // When energy runs out, the core shuts down in this same tick, so the velocity branch
            // below already takes the falling path.
            if (!this.consumeFlightEnergy(this.currentConsumption / 20.0D)) {
                this.coreActive = false;
                this.currentConsumption = 0.0D;
                this.movementMode = 5;
                this.clearAutopilot();
                this.clearInput();
                this.saveRuntimeToCore(false);
                this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11738_,
                        SoundSource.BLOCKS, 1.25F, 0.55F);
                if (pilot instanceof ServerPlayer serverPlayer) {
                    serverPlayer.m_5661_(Component
                            .m_237115_("message.immortal_cultivation_mod.lingzhou.fuel_exhausted"), true);
                }
            }
        }
        // Also clears input on ships that were already off, so nothing left over fires when the
        // core is reactivated.
        if (!this.coreActive) {
            this.clearInput();
        }

        // Exactly one velocity rule applies: the autopilot plan; piloted steering; coasting with a
        // powered core and no pilot; or unpowered falling with near-zero horizontal drag.
        if (this.coreActive && this.autopilotActive) {
            AutopilotPlan plan = this.createAutopilotPlan(velocity, oldYaw);
            velocity = plan.velocity();
            desiredYaw = plan.yaw();
        } else if (this.coreActive && pilot != null) {
            // Pressing both or neither turns nothing. Otherwise the yaw changes 1.35 degrees per
            // tick, negative for left, which is 27 degrees per second.
            if (left != right) {
                turn = left ? -1.35F : 1.35F;
            }
            desiredYaw = oldYaw + turn;

            // Target horizontal speed per tick is tier maximum times control multiplier times
            // layer multiplier.
            double selectedSpeed = this.tier.maximumSpeed()
                    * controlSpeedMultiplier(this.controlMode) * this.speedMultiplier();
            // Reverse is slower: with a selected 0.5 per tick, forward drives at 0.5 and backward
            // at -0.21.
            double drive = forward == back ? 0.0D : (forward ? selectedSpeed : -selectedSpeed * 0.42D);
            Vec3 horizontal = this.shipForwardVector(desiredYaw).m_82490_(drive);
            // Vertical target is 0.18 blocks per tick scaled by the control mode: 0.099 in
            // precision, 0.18 in cruise, 0.225 in high speed.
            Vec3 target = new Vec3(
                    horizontal.f_82479_,
                    up == down ? 0.0D
                            : (up ? 0.18D * controlVerticalMultiplier(this.controlMode)
                                    : -0.18D * controlVerticalMultiplier(this.controlMode)),
                    horizontal.f_82481_);
            // Fraction of the gap to the target closed this tick. With no horizontal drive, 10
            // percent is used, so the ship eases to a stop.
            double response = drive == 0.0D ? 0.10D : controlResponse(this.controlMode);
            velocity = velocity.m_165921_(target, response);
        } else if (this.coreActive) {
            // A powered ship with nobody at the helm loses 10 percent of its horizontal speed and
            // 18 percent of its vertical speed per tick, settling into a hover.
            velocity = new Vec3(velocity.f_82479_ * 0.90D, velocity.f_82480_ * 0.82D,
                    velocity.f_82481_ * 0.90D);
        } else {
            // Unpowered: horizontal speed bleeds 0.5 percent per tick, and vertical speed drops
            // 0.08 per tick down to -3.92.
            velocity = new Vec3(velocity.f_82479_ * 0.995D, Math.max(-3.92D, velocity.f_82480_ - 0.08D),
                    velocity.f_82481_ * 0.995D);
        }

        // Squared speed under 1e-6, that is under 0.001 blocks per tick, is snapped to zero so the
        // ship does not creep or run collision tests for nothing.
        if (velocity.m_82556_() < 1.0E-6D) {
            velocity = Vec3.f_82478_;
        }

        // The translation and yaw are both limited by collision, so a turn into an obstacle is
        // refused while free movement still happens.
        ShipMotion motion = this.collideMovement(velocity, oldYaw, desiredYaw);
        Vec3 accepted = motion.movement();
        // Every 20th tick while piloted, a requested move that was fully rejected is logged along
        // with whether the ship already overlaps something.
        boolean debugMovement = pilot != null && this.f_19797_ % 20 == 0;
        if (debugMovement && velocity.m_82556_() > 1.0E-5D && accepted.m_82556_() < 1.0E-10D) {
            LOGGER.warn("[LingzhouDebug] movement fully blocked ship={} collidingAtCurrentTransform={}",
                    this.m_19879_(), this.wouldCollide(Vec3.f_82478_, oldYaw));
        }
        // Yaw is applied before position so the deck carry below sees the final pose.
        this.m_146922_(motion.yaw());
        this.m_6034_(this.m_20185_() + accepted.f_82479_, this.m_20186_() + accepted.f_82480_,
                this.m_20189_() + accepted.f_82481_);
        // Compares requested and accepted motion to decide whether to start, keep or drop a climb
        // or dive around an obstacle.
        if (this.autopilotActive) {
            this.updateAutopilotAvoidance(velocity, accepted, motion.yaw());
        }
        boolean arrived = false;
        if (this.autopilotActive) {
            Vec3 destination = this.autopilotTargetPosition();
            double remaining = this.m_20182_().m_82557_(destination);
            // Within 0.05 blocks the ship is placed exactly on the target when that small
            // correction is collision-free. It counts as arrived even when the correction is
            // refused.
            if (remaining <= 0.05D * 0.05D) {
                Vec3 correction = destination.m_82546_(this.m_20182_());
                if (!this.wouldCollide(correction, this.m_146908_())) {
                    this.m_146884_(destination);
                    accepted = this.m_20182_().m_82546_(oldPosition);
                }
                arrived = true;
                this.clearAutopilot();
                this.notifyAutopilot(Component.m_237110_(
                        "message.immortal_cultivation_mod.lingzhou.autopilot_arrived",
                        this.autopilotTargetX, this.autopilotTargetY, this.autopilotTargetZ));
                this.saveRuntimeToCore(false);
            } else if (velocity.m_82556_() > 1.0E-5D
                    && this.m_20182_().m_82557_(destination) >= oldPosition.m_82557_(destination) - 1.0E-5D) {
                // No progress this tick: the squared distance to the target did not shrink by at
                // least 1e-5. Ticks spent climbing or diving in the chosen avoidance direction
                // faster than 0.005 per tick reset the counter instead.
                boolean changingAltitudeAroundObstacle = this.autopilotAvoidanceDirection != 0
                        && accepted.f_82480_ * this.autopilotAvoidanceDirection > 0.005D;
                if (changingAltitudeAroundObstacle) {
                    this.autopilotBlockedTicks = 0;
                } else {
                    this.autopilotBlockedTicks++;
                }
                // 100 stalled ticks, 5 seconds, end the route and notify the owner and nearby
                // players.
                if (this.autopilotBlockedTicks >= 100) {
                    this.clearAutopilot();
                    this.notifyAutopilot(Component
                            .m_237115_("message.immortal_cultivation_mod.lingzhou.autopilot_blocked"));
                    this.saveRuntimeToCore(false);
                }
            } else {
                this.autopilotBlockedTicks = 0;
            }
        }
        // Motion becomes what was actually applied, so a blocked axis starts the next tick at
        // zero. On arrival the ship comes to rest completely.
        this.m_20256_(arrived ? Vec3.f_82478_ : accepted);

        // Each passenger is re-placed through m_7332_ after the move.
        for (Entity passenger : this.m_20197_()) {
            this.m_7332_(passenger);
        }
        if (debugMovement) {
            LOGGER.info("[LingzhouDebug] server tick ship={} pilot={} core={} energy={} "
                            + "input[F={} B={} L={} R={} U={} D={}] requested={} accepted={} "
                            + "position[{} -> {}] yaw[{} -> {}] hull={} speed=x{}",
                    this.m_19879_(), pilot.m_7755_().getString(), this.coreActive,
                    String.format(Locale.ROOT, "%.2f", this.storedEnergy),
                    forward, back, left, right, up, down,
                    formatVector(velocity), formatVector(accepted),
                    formatVector(oldPosition), formatVector(this.m_20182_()),
                    String.format(Locale.ROOT, "%.1f", oldYaw),
                    String.format(Locale.ROOT, "%.1f", motion.yaw()),
                    this.collisionHull.size(),
                    String.format(Locale.ROOT, "%.1f", this.speedMultiplier()));
        }
        // Roll leans against the accepted turn. A 1.35 degree turn gives a target of -4.05
        // degrees, approached by 12 percent of the gap per tick. With no turn, the roll eases back
        // to 0.
        float acceptedTurn = Mth.m_14177_(motion.yaw() - oldYaw);
        float targetRoll = Math.abs(acceptedTurn) < 0.0001F ? 0.0F : -acceptedTurn * 3.0F;
        this.roll += (targetRoll - this.roll) * 0.12F;

        // Uses the pose before and after this tick so standing entities move and turn with the
        // deck.
        this.carryDeckEntities(oldPosition, oldYaw, this.m_20182_(), this.m_146908_());

        // Entities in virtual fire are hurt every 5 ticks. Spreading from world fire (every 10
        // ticks) and aging virtual fire (every 35 ticks) happen only while the game rule f_46131_
        // is on.
        if (this.f_19797_ % 5 == 0) {
            this.burnEntitiesTouchingVirtualFire();
        }
        if (this.m_9236_().m_46469_().m_46207_(GameRules.f_46131_)) {
            if (this.f_19797_ % 10 == 0) {
                this.igniteFromNearbyWorldFire();
            }
            if (this.f_19797_ % 35 == 0) {
                this.tickVirtualFire();
            }
        }

        // Debris that wants to fall but could not move down at all has landed, and is placed into
        // the world.
        if (this.detachedDebris && velocity.f_82480_ < -1.0E-4D && Math.abs(accepted.f_82480_) < 1.0E-7D) {
            this.settleDetachedSection();
        }
        this.lastServerTickPosition = this.m_20182_();
    }

    /**
     * Decides which mode to charge for. Up wins over everything; reverse applies only when back is
     * held without forward. Steering or residual drift of 0.025 per tick or more counts as moving
     * in the control mode's mode. Otherwise the ship hovers.
     */
    private int calculateMovementMode(Vec3 velocity, boolean forward, boolean back,
            boolean left, boolean right, boolean up) {
        if (up) {
            return 2;
        }
        if (back && !forward) {
            return 3;
        }
        // Horizontal speed uses the motion from before this tick's steering, so coasting at 0.03
        // per tick still counts as moving.
        double horizontal = Math.sqrt(velocity.f_82479_ * velocity.f_82479_
                + velocity.f_82481_ * velocity.f_82481_);
        if (forward || left || right || horizontal >= 0.025D) {
            return switch (this.controlMode) {
                case 0 -> 6;
                case 2 -> 4;
                default -> 1;
            };
        }
        return 0;
    }

    /**
     * Reports ascending while climbing over an obstacle, or when the target is more than 0.5
     * blocks higher and at least half as high as it is far. For example, 4 up and 6 across (4 > 3)
     * ascends. Within arrival range it hovers; otherwise it uses the control mode's mode.
     */
    private int calculateAutopilotMovementMode() {
        Vec3 remaining = this.autopilotTargetPosition().m_82546_(this.m_20182_());
        double horizontal = Math.sqrt(remaining.f_82479_ * remaining.f_82479_
                + remaining.f_82481_ * remaining.f_82481_);
        if (this.autopilotAvoidanceDirection > 0 && horizontal > 0.5D) {
            return 2;
        }
        if (remaining.f_82480_ > 0.5D && remaining.f_82480_ > horizontal * 0.5D) {
            return 2;
        }
        if (remaining.m_82556_() <= 0.05D * 0.05D) {
            return 0;
        }
        return switch (this.controlMode) {
            case 0 -> 6;
            case 2 -> 4;
            default -> 1;
        };
    }

    /**
     * Builds this tick's autopilot velocity. The yaw turns toward the target by at most the mode's
     * turn rate. Horizontal speed ramps down near the target and scales with how well the heading
     * lines up. Vertical speed follows the height gap or the avoidance direction. The result
     * blends toward the target and is clamped so no axis overshoots.
     */
    private AutopilotPlan createAutopilotPlan(Vec3 currentVelocity, float currentYaw) {
        Vec3 remaining = this.autopilotTargetPosition().m_82546_(this.m_20182_());
        // Already at the target: request no motion and keep the current yaw.
        if (remaining.m_82556_() <= 0.05D * 0.05D) {
            return new AutopilotPlan(Vec3.f_82478_, currentYaw);
        }

        double horizontalDistance = Math.sqrt(remaining.f_82479_ * remaining.f_82479_
                + remaining.f_82481_ * remaining.f_82481_);
        float desiredYaw = currentYaw;
        double headingAlignment = 1.0D;
        // Below 1e-5 horizontal distance there is no meaningful heading, so the yaw stays and the
        // alignment factor stays 1.
        if (horizontalDistance > 1.0E-5D) {
            float targetYaw = this.autopilotYawToward(remaining);
            float yawDifference = Mth.m_14177_(targetYaw - currentYaw);
            // Degrees per tick: precision 2.4, cruise 1.8, high speed 1.2. Turning 90 degrees in
            // cruise takes 50 ticks.
            float turnRate = switch (this.controlMode) {
                case 0 -> 2.4F;
                case 2 -> 1.2F;
                default -> 1.8F;
            };
            desiredYaw = currentYaw + Mth.m_14036_(yawDifference, -turnRate, turnRate);
            float remainingTurn = Mth.m_14177_(targetYaw - desiredYaw);
            // Cosine of the heading error left after this tick's turn. At 88.2 degrees left the
            // factor is about 0.03, so the ship barely moves forward until it faces the target.
            // Errors past 90 degrees give 0.
            headingAlignment = Math.max(0.0D, Math.cos(Math.toRadians(remainingTurn)));
        }
        // Avoidance counts only while more than 0.5 blocks remain horizontally. Close to the
        // target the ship flies straight in.
        boolean avoidingObstacle = this.autopilotAvoidanceDirection != 0 && horizontalDistance > 0.5D;

        double selectedSpeed = this.tier.maximumSpeed()
                * controlSpeedMultiplier(this.controlMode) * this.speedMultiplier();
        // Speed is capped at 0.18 per tick for each block left, so it slows in. With a selected
        // speed of 0.5, the cap is 1.8 at 10 blocks out (0.5 is used) and 0.18 at 1 block out.
        double horizontalSpeed = Math.min(selectedSpeed, horizontalDistance * 0.18D) * headingAlignment;
        // While going over or under an obstacle, forward speed drops to 45 percent so the climb
        // can clear it first.
        if (avoidingObstacle) {
            horizontalSpeed *= 0.45D;
        }
        double horizontalX = horizontalDistance <= 1.0E-5D
                ? 0.0D : remaining.f_82479_ / horizontalDistance * horizontalSpeed;
        double horizontalZ = horizontalDistance <= 1.0E-5D
                ? 0.0D : remaining.f_82481_ / horizontalDistance * horizontalSpeed;

        double verticalLimit = 0.18D * controlVerticalMultiplier(this.controlMode);
        // Avoiding: full vertical speed in the chosen direction. Otherwise 0.14 per block of
        // height gap, clamped; 5 blocks up in cruise asks for 0.7, which is clamped to 0.18.
        double vertical = avoidingObstacle
                ? this.autopilotAvoidanceDirection * verticalLimit
                : Mth.m_14008_(remaining.f_82480_ * 0.14D, -verticalLimit, verticalLimit);

        Vec3 targetVelocity = new Vec3(horizontalX, vertical, horizontalZ);
        // Twice the control response, at least 0.16: cruise 0.16, precision 0.24, high speed 0.16.
        // Avoidance raises it to 0.28 so the climb starts quickly.
        double response = Math.max(0.16D, controlResponse(this.controlMode) * 2.0D);
        if (avoidingObstacle) {
            response = Math.max(response, 0.28D);
        }
        Vec3 steered = currentVelocity.m_165921_(targetVelocity, response);

        // Each axis is clamped to what remains on that axis, except vertical during avoidance,
        // where the ship may deliberately overshoot the target height.
        return new AutopilotPlan(new Vec3(
                clampAutopilotAxis(steered.f_82479_, remaining.f_82479_),
                avoidingObstacle ? steered.f_82480_
                        : clampAutopilotAxis(steered.f_82480_, remaining.f_82480_),
                clampAutopilotAxis(steered.f_82481_, remaining.f_82481_)), desiredYaw);
    }

    /**
     * Runs after the move. It detects horizontal blocking along the route, picks or re-picks an
     * avoidance direction, and after 5 clear ticks returns the autopilot to direct flight.
     */
    private void updateAutopilotAvoidance(Vec3 requested, Vec3 accepted, float candidateYaw) {
        Vec3 remaining = this.autopilotTargetPosition().m_82546_(this.m_20182_());
        Vec3 horizontalRemaining = new Vec3(remaining.f_82479_, 0.0D, remaining.f_82481_);
        double horizontalDistance = horizontalRemaining.m_82553_();
        // Within 0.5 blocks horizontally, avoidance is switched off for good, matching the
        // createAutopilotPlan rule.
        if (horizontalDistance <= 0.5D) {
            this.resetAutopilotAvoidance();
            return;
        }

        Vec3 routeDirection = horizontalRemaining.m_82490_(1.0D / horizontalDistance);
        // Progress is the part of each motion along the route, with negative values treated as 0.
        double requestedProgress = Math.max(0.0D, requested.f_82479_ * routeDirection.f_82479_
                + requested.f_82481_ * routeDirection.f_82481_);
        double acceptedProgress = Math.max(0.0D, accepted.f_82479_ * routeDirection.f_82479_
                + accepted.f_82481_ * routeDirection.f_82481_);

        // Blocked means asking for more than 0.02 per tick along the route and getting under 35
        // percent of it: requesting 0.5 and getting 0.1 (under 0.175) is blocked.
        boolean horizontalBlocked = requestedProgress > 0.02D
                && acceptedProgress < requestedProgress * 0.35D;
        // The current avoidance direction is itself stuck when less than a quarter of the
        // requested climb or dive was accepted.
        boolean avoidanceVerticalBlocked = this.autopilotAvoidanceDirection != 0
                && requested.f_82480_ * this.autopilotAvoidanceDirection > 0.02D
                && accepted.f_82480_ * this.autopilotAvoidanceDirection
                < Math.abs(requested.f_82480_) * 0.25D;
        // While blocked, a direction is chosen when none is set or when the current one cannot
        // move vertically. Otherwise the current one is kept.
        if (horizontalBlocked) {
            this.autopilotAvoidanceClearTicks = 0;
            if (this.autopilotAvoidanceDirection == 0 || avoidanceVerticalBlocked) {
                this.autopilotAvoidanceDirection = this.chooseAutopilotAvoidanceDirection(
                        routeDirection, candidateYaw, remaining.f_82480_);
            }
            return;
        }

        if (this.autopilotAvoidanceDirection == 0) {
            return;
        }

        // Clear means at least 80 percent of the requested route progress was accepted. Five such
        // ticks in a row end avoidance, and any other tick resets the count.
        boolean forwardCorridorClear = requestedProgress > 0.02D
                && acceptedProgress >= requestedProgress * 0.80D;
        if (forwardCorridorClear) {
            this.autopilotAvoidanceClearTicks++;
            if (this.autopilotAvoidanceClearTicks >= 5) {
                this.resetAutopilotAvoidance();
            }
        } else {
            this.autopilotAvoidanceClearTicks = 0;
        }
    }

    /**
     * Probes straight up and down in 0.75 steps up to 12 blocks. It returns at once when, at some
     * height, the raised or lowered hull could also move 0.75 forward, testing up before down at
     * each distance. Each vertical probe stops at its first illegal height.
     */
    private int chooseAutopilotAvoidanceDirection(Vec3 routeDirection, float candidateYaw,
            double destinationDeltaY) {
        Vec3 forwardProbe = routeDirection.m_82490_(0.75D);
        boolean canProbeUp = true;
        boolean canProbeDown = true;
        double upwardClearance = 0.0D;
        double downwardClearance = 0.0D;

        for (double distance = 0.75D; distance <= 12.000001D; distance += 0.75D) {
            if (canProbeUp) {
                Vec3 upward = new Vec3(0.0D, distance, 0.0D);
                canProbeUp = this.isAutopilotOffsetLegal(upward, candidateYaw);
                if (canProbeUp) {
                    upwardClearance = distance;
                    // At distance 0.75, if the hull fits 0.75 up and also 0.75 up plus 0.75
                    // forward, the ship climbs. Down is only checked at this distance when up did
                    // not succeed.
                    if (this.isAutopilotOffsetLegal(upward.m_82549_(forwardProbe), candidateYaw)) {
                        return 1;
                    }
                }
            }
            if (canProbeDown) {
                Vec3 downward = new Vec3(0.0D, -distance, 0.0D);
                canProbeDown = this.isAutopilotOffsetLegal(downward, candidateYaw);
                if (canProbeDown) {
                    downwardClearance = distance;
                    if (this.isAutopilotOffsetLegal(downward.m_82549_(forwardProbe), candidateYaw)) {
                        return -1;
                    }
                }
            }
            // Both directions are blocked vertically, so there is nothing left to probe.
            if (!canProbeUp && !canProbeDown) {
                break;
            }
        }

        // No probe found a forward gap: prefer the direction with more vertical room, for example
        // up 3.0 against down 1.5 gives up.
        if (upwardClearance > downwardClearance + 1.0E-6D) {
            return 1;
        }
        if (downwardClearance > upwardClearance + 1.0E-6D) {
            return -1;
        }
        // Zero room both ways returns 0, which means no avoidance. Equal non-zero room goes down
        // only when the target is more than 0.5 blocks lower.
        if (upwardClearance <= 1.0E-6D) {
            return 0;
        }
        return destinationDeltaY < -0.5D ? -1 : 1;
    }

    /**
     * An offset is legal when the rotated hull box stays between the level's two height bounds and
     * wouldCollide finds nothing there.
     */
    private boolean isAutopilotOffsetLegal(Vec3 offset, float yaw) {
        AABB bounds = this.transformedCollisionBounds(this.m_20182_().m_82549_(offset), yaw);
        if (bounds.f_82289_ < this.m_9236_().m_141937_()
                || bounds.f_82292_ > this.m_9236_().m_151558_()) {
            return false;
        }
        return !this.wouldCollide(offset, yaw);
    }

    /**
     * Returns the ship yaw, wrapped to -180..180, that would turn the helm-defined local forward
     * direction onto the target direction. It compares the two angles in the x/z plane.
     */
    private float autopilotYawToward(Vec3 remaining) {
        Vec3 localForward = this.shipForwardVector(0.0F);
        double destinationAngle = Math.atan2(remaining.f_82481_, remaining.f_82479_);
        double localForwardAngle = Math.atan2(localForward.f_82481_, localForward.f_82479_);
        return Mth.m_14177_((float) Math.toDegrees(destinationAngle - localForwardAngle));
    }

    /**
     * Stops an axis from overshooting: a motion of 0.3 with 0.1 remaining becomes 0.1. Motion
     * pointing away from the target passes through. An axis with under 1e-6 remaining is zeroed.
     */
    private static double clampAutopilotAxis(double motion, double remaining) {
        if (Math.abs(remaining) <= 1.0E-6D) {
            return 0.0D;
        }
        if (Math.signum(motion) == Math.signum(remaining)
                && Math.abs(motion) > Math.abs(remaining)) {
            return remaining;
        }
        return motion;
    }

    /**
     * The target is the centre of the block in x and z and its bottom face in y, the same
     * convention as the ship origin.
     */
    private Vec3 autopilotTargetPosition() {
        return new Vec3(this.autopilotTargetX + 0.5D, this.autopilotTargetY, this.autopilotTargetZ + 0.5D);
    }

    /**
     * Clears the route and all counters. Callers that need it persisted call saveRuntimeToCore
     * themselves.
     */
    private void clearAutopilot() {
        this.autopilotActive = false;
        this.autopilotBlockedTicks = 0;
        this.resetAutopilotAvoidance();
    }

    private void resetAutopilotAvoidance() {
        this.autopilotAvoidanceDirection = 0;
        this.autopilotAvoidanceClearTicks = 0;
    }

    /**
     * Sends an action-bar message to the owner if they are online in this level, and to every
     * player inside the entity box grown by 2 blocks. The set makes sure the owner is not told
     * twice.
     */
    private void notifyAutopilot(Component message) {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        Set<UUID> notified = new HashSet<>();
        if (owner != null) {
            ServerPlayer ownerPlayer = level.m_7654_().m_6846_().m_11259_(owner);
            if (ownerPlayer != null && ownerPlayer.m_9236_() == m_9236_()) {
                ownerPlayer.m_5661_(message, true);
                notified.add(ownerPlayer.m_20148_());
            }
        }
        AABB aboardBounds = m_20191_().m_82400_(2.0D);
        for (Player player : m_9236_().m_6907_()) {
            if (player instanceof ServerPlayer serverPlayer && aboardBounds.m_82390_(player.m_20182_()) && notified.add(player.m_20148_())) {
                serverPlayer.m_5661_(message, true);
            }
        }
    }

    /**
     * Maps a movement mode to a consumption multiplier: cruise and reverse 1.2, ascend 1.5, high
     * speed 1.8, and hover, precision and falling 1.0.
     */
    private static double movementMultiplier(int upgradeCount) {
        if (upgradeCount == 1 || upgradeCount == 3) return 1.2D;
        if (upgradeCount == 2) return 1.5D;
        if (upgradeCount == 4) return 1.8D;
        if (upgradeCount == 6) return 1.0D;
        return 1.0D;
    }

    private static double controlSpeedMultiplier(int controlMode) {
        // 0 为精准模式，2 为高速模式，其余为巡航模式。
        return switch (controlMode) {
            case 0 -> 0.45D;
            case 2 -> 1.5D;
            default -> 1.0D;
        };
    }

    /**
     * Vertical speed multipliers per control mode. They scale the 0.18 per tick climb rate in
     * manual steering and in the autopilot alike.
     */
    private static double controlVerticalMultiplier(int controlMode) {
        return switch (controlMode) {
            case 0 -> 0.55D;
            case 2 -> 1.25D;
            default -> 1.0D;
        };
    }

    /**
     * Per-tick blend fraction toward the target velocity. Precision at 0.12 responds fastest; high
     * speed at 0.06 takes roughly twice as many ticks as precision to close the same gap.
     */
    private static double controlResponse(int controlMode) {
        return switch (controlMode) {
            case 0 -> 0.12D;
            case 2 -> 0.06D;
            default -> 0.075D;
        };
    }

    /**
     * Derives the ship's local forward direction from the helm's facing property, defaulting to
     * south when the helm or the property is missing. It then rotates that direction by the given
     * yaw.
     */
    private Vec3 shipForwardVector(float shipYaw) {
        LingzhouShipData.ShipBlock helm = blockMap.get(helmLocal);
        Direction helmFacing = helm != null && helm.state().m_61138_(BlockStateProperties.f_61374_)
                ? helm.state().m_61143_(BlockStateProperties.f_61374_) : Direction.SOUTH;
        // 舵的朝向取反即为船体局部的前进方向。
        Direction localForward = helmFacing.m_122424_();
        // Only the horizontal part of the facing is used, so forward never has a y part.
        Vec3 localVector = new Vec3(localForward.m_122429_(), 0.0D, localForward.m_122431_());
        return LingzhouShipData.rotateYaw(localVector, shipYaw);
    }

    /**
     * Suffix for the translation keys of control modes. Unknown values map to cruise, like the
     * other control helpers.
     */
    public static String controlModeKey(int controlMode) {
        return switch (controlMode) {
            case 0 -> "precision";
            case 2 -> "high_speed";
            default -> "cruise";
        };
    }

    /**
     * Infinite fuel skips all accounting. Otherwise fuel items are burned one at a time until the
     * stored energy covers this tick, with a 1e-7 tolerance. If it still cannot, energy is zeroed
     * and the caller shuts down the core.
     */
    private boolean consumeFlightEnergy(double amount) {
        if (hasInfiniteFuel()) return true;
        while (storedEnergy + 0.0000001D < amount && consumeOneFuel());
        // Reached when the fuel slot is empty, holds no fuel, or the store is already at capacity,
        // since consumeOneFuel refuses to burn in each case.
        if (storedEnergy + 0.0000001D < amount) {
            storedEnergy = 0.0D;
            saveRuntimeToCore(false);
            return false;
        }
        storedEnergy = Math.max(0.0D, storedEnergy - amount);
        // The core tag is rewritten once per 20 ticks instead of on every tick's deduction.
        if (f_19797_ % 20 == 0) saveRuntimeToCore(false);
        return true;
    }

    /**
     * Burns one item from slot 4 and adds its value, capped at the tier capacity. With capacity
     * 10000, 9500 stored and a 1000-value stone, the store ends at 10000. A store already at
     * capacity refuses to burn anything.
     */
    private boolean consumeOneFuel() {
        ItemStack fuel = inventory.get(4);
        if (fuel.m_41619_() || fuel.m_150930_(ModItems.INFINITE_SPIRIT_STONE.get())) return false;
        int value = fuelValue(fuel);
        // Items worth nothing are refused, so non-fuel in slot 4 is never consumed.
        if (value <= 0 || storedEnergy >= tier.energyCapacity()) return false;
        fuel.m_41774_(1);
        storedEnergy = Math.min(tier.energyCapacity(), storedEnergy + value);
        saveRuntimeToCore(false);
        return true;
    }

    /**
     * Energy per item. High, medium and plain spirit stones are worth 50000, 10000 and 1000;
     * anything else is worth 0. Public so other code can show or check fuel values.
     */
    public static int fuelValue(ItemStack stack) {
        if (stack.m_150930_(ModItems.HIGH_SPIRIT_STONE.get())) return 50000;
        if (stack.m_150930_(ModItems.MEDIUM_SPIRIT_STONE.get())) return 10000;
        if (stack.m_150930_(ModItems.SPIRIT_STONE.get())) return 1000;
        return 0;
    }

    /** 将平移与偏航分步推进；整步受阻时逐轴滑行，偏航只在不碰撞时采用。 */
    private ShipMotion collideMovement(Vec3 wanted, float startYaw, float wantedYaw) {
        // No motion and a turn under 0.00001 degrees skips all collision work.
        float yawTravel = Mth.m_14177_(wantedYaw - startYaw);
        if (wanted.equals(Vec3.f_82478_) && Math.abs(yawTravel) < 0.00001F) return new ShipMotion(wanted, startYaw);
        // 旋转半径按船体边缘外扩半格估算，使转向扫过的弧长也参与分步。
        double longestAxis = Math.max(Math.abs(wanted.f_82479_), Math.max(Math.abs(wanted.f_82480_), Math.abs(wanted.f_82481_)));
        // Farthest horizontal hull edge from the origin, plus half a block. Extents -6 to 10 give
        // a radius of 10.5.
        double horizontalRadius = Math.max(Math.max(Math.abs(minX - 0.5D), Math.abs(maxX + 0.5D)), Math.max(Math.abs(minZ - 0.5D), Math.abs(maxZ + 0.5D)));
        // Arc length the farthest edge sweeps: a 1.35 degree turn at radius 10.5 is about 0.247
        // blocks.
        double rotationalTravel = horizontalRadius * Math.toRadians(Math.abs(yawTravel));
        // Enough sub-steps that neither the translation nor the swept arc exceeds 0.3 per step. A
        // 0.9 block move needs 3 steps; the 0.247 arc alone needs 1.
        int steps = Math.max(1, (int) Math.ceil(Math.max(longestAxis, rotationalTravel) / 0.3D));
        Vec3 step = wanted.m_82490_(1.0D / steps);
        float yawStep = yawTravel / steps;
        Vec3 accepted = Vec3.f_82478_;
        float acceptedYaw = startYaw;
        // Each sub-step first tries translation and turn together. After the first blocked step
        // the yaw may stop advancing, so later steps can still move without turning.
        for (int index = 0; index < steps; index++) {
            Vec3 complete = accepted.m_82549_(step);
            float nextYaw = acceptedYaw + yawStep;
            if (!wouldCollide(complete, nextYaw)) {
                accepted = complete;
                acceptedYaw = nextYaw;
                continue;
            }
            // On a blocked step the turn is kept when it alone fits. Then each axis is tried in
            // the order y, x, z, each including the axes already accepted, so the ship slides
            // along walls and floors.
            if (!wouldCollide(accepted, nextYaw)) acceptedYaw = nextYaw;
            double y = wouldCollide(accepted.m_82520_(0.0D, step.f_82480_, 0.0D), acceptedYaw) ? 0.0D : step.f_82480_;
            double x = wouldCollide(accepted.m_82520_(step.f_82479_, y, 0.0D), acceptedYaw) ? 0.0D : step.f_82479_;
            double z = wouldCollide(accepted.m_82520_(x, y, step.f_82481_), acceptedYaw) ? 0.0D : step.f_82481_;
            accepted = accepted.m_82520_(x, y, z);
        }
        return new ShipMotion(accepted, acceptedYaw);
    }

    /** 先检查与其他飞舟的重叠，再逐个检查碰撞外壳方块在目标位置是否与世界碰撞。 */
    private boolean wouldCollide(Vec3 movement, float yaw) {
        // A ship with no collision hull never collides, not even with other ships.
        if (collisionHull.isEmpty()) return false;
        if (wouldCollideWithShip(m_20182_().m_82549_(movement), yaw)) return true;
        // Each sample box is wide enough to cover a rotated unit block, so angled hulls are not
        // under-tested.
        double footprint = rotatedBlockFootprint(yaw);
        for (BlockPos local : collisionHull) {
            Vec3 center = localBlockCenter(local, yaw).m_82549_(m_20182_()).m_82549_(movement);
            // The box is centred on the block's middle and 0.92 tall, spanning y+0.04 to y+0.96,
            // so a surface flush with a block's top or bottom face does not register as a
            // collision.
            AABB sample = AABB.m_165882_(center, footprint, 0.92D, footprint);
            if (m_9236_().m_186434_(this, sample).iterator().hasNext()) return true;
        }
        return false;
    }

    /**
     * 两只舟当前已经相交时，只拒绝不能减小重叠体积的移动，保留从嵌入状态拉开的路径。
     */
    private boolean wouldCollideWithShip(Vec3 candidatePosition, float candidateYaw) {
        // Both boxes come from the padded, rotated hull extents, so this is a coarse box test and
        // not a per-block one.
        AABB candidate = transformedCollisionBounds(candidatePosition, candidateYaw);
        AABB current = transformedCollisionBounds(m_20182_(), m_146908_());
        // Only other live ships with a collision hull count, searched in the candidate box grown
        // by 0.25.
        for (LingzhouShipEntity other : m_9236_().m_6443_(LingzhouShipEntity.class, candidate.m_82400_(0.25D),
                ship -> ship != this && !ship.m_213877_() && !ship.collisionHull.isEmpty())) {
            AABB otherBounds = other.transformedCollisionBounds(other.m_20182_(), other.m_146908_());
            double candidateOverlap = overlapVolume(candidate, otherBounds);
            if (candidateOverlap <= 1.0E-7D) continue;
            double currentOverlap = overlapVolume(current, otherBounds);
            // With a current overlap of 2.0, a move to 1.5 is allowed and a move to 2.0 is
            // refused. Any overlap when the ships were apart is refused.
            if (currentOverlap <= 1.0E-7D || candidateOverlap >= currentOverlap - 1.0E-7D) return true;
        }
        return false;
    }

    /** 按给定偏航旋转碰撞范围的四角，取其世界坐标下的轴对齐包围盒。 */
    private AABB transformedCollisionBounds(Vec3 origin, float yaw) {
        // Padding by 0.501 instead of 0.5 makes two hulls that touch exactly count as overlapping.
        double localMinX = collisionMinX - 0.501D;
        double localMaxX = collisionMaxX + 0.501D;
        double localMinZ = collisionMinZ - 0.501D;
        double localMaxZ = collisionMaxZ + 0.501D;
        // Only the four horizontal corners are rotated, because yaw does not change the vertical
        // range.
        Vec3[] corners = {
                new Vec3(localMinX, 0.0D, localMinZ), new Vec3(localMinX, 0.0D, localMaxZ),
                new Vec3(localMaxX, 0.0D, localMinZ), new Vec3(localMaxX, 0.0D, localMaxZ)
        };
        double worldMinX = Double.POSITIVE_INFINITY, worldMaxX = Double.NEGATIVE_INFINITY;
        double worldMinZ = Double.POSITIVE_INFINITY, worldMaxZ = Double.NEGATIVE_INFINITY;
        for (Vec3 corner : corners) {
            Vec3 rotated = LingzhouShipData.rotateYaw(corner, yaw).m_82549_(origin);
            worldMinX = Math.min(worldMinX, rotated.f_82479_);
            worldMaxX = Math.max(worldMaxX, rotated.f_82479_);
            worldMinZ = Math.min(worldMinZ, rotated.f_82481_);
            worldMaxZ = Math.max(worldMaxZ, rotated.f_82481_);
        }
        // The vertical range covers the bottom of the lowest hull cell up to the top of the
        // highest.
        return new AABB(worldMinX, origin.f_82480_ + collisionMinY, worldMinZ,
                worldMaxX, origin.f_82480_ + collisionMaxY + 1.0D, worldMaxZ);
    }

    /**
     * Returns 0 when the boxes are apart on any axis, so a positive value means a true overlap.
     */
    private static double overlapVolume(AABB first, AABB second) {
        double x = Math.max(0.0D, Math.min(first.f_82291_, second.f_82291_) - Math.max(first.f_82288_, second.f_82288_));
        double y = Math.max(0.0D, Math.min(first.f_82292_, second.f_82292_) - Math.max(first.f_82289_, second.f_82289_));
        double z = Math.max(0.0D, Math.min(first.f_82293_, second.f_82293_) - Math.max(first.f_82290_, second.f_82290_));
        return x * y * z;
    }

    /**
     * Moves entities that stand on, or have just jumped from, the deck along with the ship's
     * change in position and yaw. Entities near the hull but not on the deck are pushed out or
     * stopped at the hull. Each player receives either a carry packet or a full correction.
     */
    private void carryDeckEntities(Vec3 oldPosition, float oldYaw, Vec3 newPosition, float newYaw) {
        // The search covers the hull's old and new boxes plus 1.5 blocks, so entities passed over
        // during a fast tick are included.
        AABB oldShipBounds = transformedCollisionBounds(oldPosition, oldYaw);
        AABB newShipBounds = transformedCollisionBounds(newPosition, newYaw);
        AABB search = oldShipBounds.m_82367_(newShipBounds).m_82400_(1.5D);
        // Excludes this ship's passengers, other ships, projectiles and anything riding a ship,
        // since each of those is moved by its own code path.
        List<Entity> candidates = new ArrayList<>(m_9236_().m_6249_(this, search, candidate ->
                !candidate.m_20365_(this) && candidate != this && !(candidate instanceof LingzhouShipEntity)
                        && !(candidate instanceof Projectile) && !(candidate.m_20201_() instanceof LingzhouShipEntity)
                        && !candidate.m_213877_()));
        // 近期站在甲板上的玩家即使不在搜索盒内也继续携带；否则按其本 tick 的轨迹是否扫过船体判断。
        AABB sweptShipBounds = search;
        // Players are added even outside the search box when they had deck support within the last
        // 20 ticks, or when their path this tick crossed the swept ship box.
        for (Player player : m_9236_().m_6907_()) {
            if (player.m_5833_() || player.m_213877_() || player.m_20365_(this)
                    || player.m_20201_() instanceof LingzhouShipEntity || candidates.contains(player)) continue;
            DeckCarryState carryState = deckCarryStates.get(player.m_20148_());
            if (wasDeckSupportedRecently(carryState, 20)) {
                candidates.add(player);
                continue;
            }
            Vec3 previous = new Vec3(player.f_19854_, player.f_19855_, player.f_19856_);
            // The path box spans last tick's position to this tick's position, grown by half the
            // player's size plus 0.25 on each axis.
            AABB path = new AABB(previous, player.m_20182_())
                    .m_82377_(player.m_20205_() * 0.5D + 0.25D, player.m_20206_() * 0.5D + 0.25D, player.m_20205_() * 0.5D + 0.25D);
            if (path.m_82381_(sweptShipBounds)) candidates.add(player);
        }
        for (Entity entity : candidates) {
            // Position before carrying, kept so syncPlayerCarry can send the exact displacement.
            Vec3 beforeCarry = entity.m_20182_();
            DeckCarryState carryState = deckCarryStates.get(entity.m_20148_());
            boolean recentlySupported = wasDeckSupportedRecently(carryState, 20);
            // Positions are taken in the ship's old local frame, so the same local point can be
            // re-placed in the new pose.
            Vec3 oldLocal = LingzhouShipData.inverseRotateYaw(entity.m_20182_().m_82546_(oldPosition), oldYaw);
            Vec3 previousLocal = LingzhouShipData.inverseRotateYaw(new Vec3(entity.f_19854_, entity.f_19855_, entity.f_19856_).m_82546_(oldPosition), oldYaw);
            double verticalMotion = entity.m_20184_().f_82480_;
            // 未明显上升时，检查实体是否刚踏上台阶。
            if (verticalMotion <= 0.05D) {
                // A walker that just moved into a step is raised onto it before the floor lookup.
                double steppedFloor = findStepUpFloor(entity, previousLocal, oldLocal);
                if (Double.isFinite(steppedFloor)) {
                    oldLocal = new Vec3(oldLocal.f_82479_, steppedFloor, oldLocal.f_82481_);
                }
            }
            // Floor found when the feet are within 0.36 below to 0.48 above a collision top under
            // the footprint.
            double floor = supportingFloor(oldLocal, entity.m_20205_());
            // 近期有支撑的实体离开甲板后，在下方三格内仍有支撑面时视为仍在舟上。
            double airborneFloor = Double.NaN;
            if (!Double.isFinite(floor) && recentlySupported) {
                airborneFloor = supportingFloorBelow(oldLocal, entity.m_20205_(), 3.0D);
            }
            // An airborne entity stays aboard while its feet are between 0.08 below and 3 blocks
            // above a deck surface found up to 3 blocks down.
            boolean airborneAboard = Double.isFinite(airborneFloor)
                    && oldLocal.f_82480_ >= airborneFloor - 0.08D && oldLocal.f_82480_ <= airborneFloor + 3.0D;
            // Not on or over the deck: clear its support record, then either stop it where its
            // path entered the hull or just push it out of any overlap.
            if (!Double.isFinite(floor) && !airborneAboard) {
                releaseDeckSupport(entity);
                // 不在甲板上：先拦截穿过船壳的轨迹，否则只做虚拟碰撞修正。
                if (stopSweptEntityAtHull(entity, oldPosition, oldYaw, newPosition, newYaw)) {
                    // A player stopped at the hull gets a full correction, because its client
                    // position is no longer right.
                    syncPlayerCorrection(entity);
                    continue;
                }
                Vec3 beforeCollision = entity.m_20182_();
                resolveVirtualCollision(entity);
                if (entity.m_20182_().m_82557_(beforeCollision) > 0.0000000001D) syncPlayerCorrection(entity);
                continue;
            }
            // Close to the deck means feet 0.08 below to 0.22 above the floor.
            boolean closeToDeck = Double.isFinite(floor) && oldLocal.f_82480_ >= floor - 0.08D && oldLocal.f_82480_ <= floor + 0.22D;
            // 贴近甲板且着地或不上升时视为站立；贴近甲板、近期有支撑且正在上升时视为起跳。
            boolean grounded = closeToDeck && (entity.m_20096_() || verticalMotion <= 0.0D);
            // A jump from the deck needs upward speed over 0.05 and support within 20 ticks. It is
            // carried but not pinned to the floor.
            boolean launching = closeToDeck && verticalMotion > 0.05D && recentlySupported;
            boolean carriedAirborne = launching || airborneAboard;
            // Near the deck but neither standing nor launching, for example falling past the edge:
            // released and only pushed out of the hull.
            if (!grounded && !carriedAirborne) {
                releaseDeckSupport(entity);
                Vec3 beforeCollision = entity.m_20182_();
                resolveVirtualCollision(entity);
                if (entity.m_20182_().m_82557_(beforeCollision) > 0.0000000001D) syncPlayerCorrection(entity);
                continue;
            }

            // The old local point re-expressed in the new ship pose.
            Vec3 rotated = LingzhouShipData.rotateYaw(oldLocal, newYaw).m_82549_(newPosition);
            double targetY = rotated.f_82480_;
            // 站立的实体贴合到甲板高度，空中实体保持随船变换后的高度。
            if (grounded) targetY = newPosition.f_82480_ + floor;
            // Standing entities are set to the deck height so they do not drift vertically;
            // airborne ones keep their carried height.
            entity.m_6034_(rotated.f_82479_, targetY, rotated.f_82481_);
            // 空中实体不视为着地；站立实体清除下落速度和摔落距离。
            if (carriedAirborne) {
                // Airborne carried entities are kept off the ground and have their record touched,
                // but are not marked as supported.
                entity.m_6853_(false);
                touchDeckCarryState(entity);
            } else if (entity.m_20184_().f_82480_ < 0.0D) {
                // Standing entities lose any downward speed and their fall distance, so riding a
                // descending ship does not cause fall damage.
                entity.m_20334_(entity.m_20184_().f_82479_, 0.0D, entity.m_20184_().f_82481_);
                entity.f_19789_ = 0.0F;
            }
            Vec3 beforeCollision = entity.m_20182_();
            resolveVirtualCollision(entity);
            boolean collisionCorrected = entity.m_20182_().m_82557_(beforeCollision) > 0.0000000001D;
            // Marked as supported after the collision push, so the next tick's grace window starts
            // here.
            if (grounded) markDeckSupported(entity);
            if (collisionCorrected) {
                syncPlayerCorrection(entity);
            } else {
                // No push was needed, so the client can apply the carried displacement itself
                // instead of being snapped to a corrected position.
                syncPlayerCarry(entity, beforeCarry, grounded, false);
            }
        }
    }

    /**
     * Uses the entity's position from the previous tick as the start of its path.
     */
    private boolean stopSweptEntityAtHull(Entity entity, Vec3 oldShipPosition, float oldShipYaw, Vec3 newShipPosition, float newShipYaw) {
        return stopSweptEntityAtHull(entity, new Vec3(entity.f_19854_, entity.f_19855_, entity.f_19856_),
                oldShipPosition, oldShipYaw, newShipPosition, newShipYaw);
    }

    /** 在船体局部坐标中分步采样实体轨迹，进入船壳时把实体停在最后一个空位上。 */
    private boolean stopSweptEntityAtHull(Entity entity, Vec3 previousWorld, Vec3 oldShipPosition, float oldShipYaw, Vec3 newShipPosition, float newShipYaw) {
        // Start and end are each mapped into the ship frame for their own ship pose, so ship
        // motion and entity motion are combined into one local path.
        Vec3 start = LingzhouShipData.inverseRotateYaw(previousWorld.m_82546_(oldShipPosition), oldShipYaw);
        Vec3 end = LingzhouShipData.inverseRotateYaw(entity.m_20182_().m_82546_(newShipPosition), newShipYaw);
        Vec3 travel = end.m_82546_(start);
        double distance = travel.m_82553_();
        // Paths of 0.3 blocks or less are not sampled. resolveVirtualCollision handles small
        // overlaps.
        if (distance <= 0.3D) return false;
        // A 1.0 block path gives 4 samples, at 0.25, 0.5, 0.75 and 1.0 of the way along.
        int steps = Math.max(1, (int) Math.ceil(distance / 0.3D));
        Vec3 lastClear = start;
        // 起点已在船壳内时，离开船壳之前不做拦截，以便嵌入的实体脱出。
        boolean reachedClearSpace = !intersectsVirtualHull(entity, start);
        for (int index = 1; index <= steps; index++) {
            Vec3 sample = start.m_82549_(travel.m_82490_((double) index / steps));
            // The first sample that hits the hull after free space was reached stops the entity at
            // the last clear sample.
            if (intersectsVirtualHull(entity, sample)) {
                if (!reachedClearSpace) continue;
                // The stop point is placed with the new ship pose, so the entity ends up beside
                // the hull where it is now.
                Vec3 stoppedWorld = LingzhouShipData.rotateYaw(lastClear, newShipYaw).m_82549_(newShipPosition);
                boolean descending = entity.m_20184_().f_82480_ < 0.0D;
                entity.m_6034_(stoppedWorld.f_82479_, stoppedWorld.f_82480_, stoppedWorld.f_82481_);
                entity.m_20256_(Vec3.f_82478_);
                // An entity stopped while moving down is treated as landing: it is set on ground
                // and its fall distance is cleared.
                if (descending) {
                    entity.m_6853_(true);
                    entity.f_19789_ = 0.0F;
                }
                return true;
            }
            // Once any clear sample is seen, later hull hits count. Embedded entities become
            // catchable only after they get out.
            reachedClearSpace = true;
            lastClear = sample;
        }
        return false;
    }

    /** 在服务端拦截外部实体本次移动中穿过当前船壳的轨迹。 */
    public boolean stopExternalEntitySweep(Entity entity, Vec3 previousWorld) {
        // Ignored on clients, for passengers and removed entities, and for moves shorter than 0.3
        // blocks (0.09 squared).
        if (m_9236_().f_46443_ || entity.m_20365_(this) || entity.m_213877_()
                || entity.m_20182_().m_82557_(previousWorld) <= 0.09D) return false;
        AABB path = new AABB(previousWorld, entity.m_20182_())
                .m_82377_(entity.m_20205_() * 0.5D + 0.25D, entity.m_20206_() * 0.5D + 0.25D, entity.m_20205_() * 0.5D + 0.25D);
        // Cheap box check first: the entity's path must come within 0.5 of the ship box before the
        // per-sample test.
        if (!path.m_82381_(m_20191_().m_82400_(0.5D))) return false;
        // The ship does not move during this call, so its current pose serves as both the old and
        // the new pose.
        boolean stopped = stopSweptEntityAtHull(entity, previousWorld, m_20182_(), m_146908_(), m_20182_(), m_146908_());
        if (stopped) syncPlayerCorrection(entity);
        return stopped;
    }

    /**
     * Handles a player's own movement against a stationary ship. A player walking onto a step or
     * landing on a floor is set onto the deck and carried. Otherwise a path crossing the hull is
     * stopped, and any remaining overlap is pushed out. Returns whether the player's position was
     * changed.
     */
    public boolean resolveExternalPlayerMovement(ServerPlayer player, Vec3 previousWorld) {
        if (this.m_9236_().f_46443_ || player.m_5833_() || player.m_213877_() || player.m_20365_(this)) {
            return false;
        }

        Vec3 before = player.m_20182_();
        // Both positions are mapped through the same, current ship pose.
        Vec3 previousLocal = LingzhouShipData.inverseRotateYaw(previousWorld.m_82546_(this.m_20182_()), this.m_146908_());
        Vec3 local = LingzhouShipData.inverseRotateYaw(player.m_20182_().m_82546_(this.m_20182_()), this.m_146908_());
        boolean steppedOnDeck = false;
        // Snapping to a step or floor is skipped while rising faster than 0.05, so jumps off the
        // deck are not pulled back down.
        if (player.m_20184_().f_82480_ <= 0.05D) {
            double stepFloor = findStepUpFloor(player, previousLocal, local);
            if (Double.isFinite(stepFloor)) {
                local = new Vec3(local.f_82479_, stepFloor, local.f_82481_);
                steppedOnDeck = true;
            } else {
                // Without a step, the feet snap to a floor within 0.18 below to 0.24 above.
                double floor = supportingFloor(local, player.m_20205_());
                if (Double.isFinite(floor)
                        && local.f_82480_ >= floor - 0.18D
                        && local.f_82480_ <= floor + 0.24D) {
                    local = new Vec3(local.f_82479_, floor, local.f_82481_);
                    steppedOnDeck = true;
                }
            }
        }
        if (steppedOnDeck) {
            Vec3 carried = LingzhouShipData.rotateYaw(local, this.m_146908_()).m_82549_(this.m_20182_());
            player.m_6034_(carried.f_82479_, carried.f_82480_, carried.f_82481_);
            Vec3 motion = player.m_20184_();
            // Downward speed is removed but upward speed is kept.
            player.m_20334_(motion.f_82479_, Math.max(0.0D, motion.f_82480_), motion.f_82481_);
            player.m_6853_(true);
            player.f_19789_ = 0.0F;
            Vec3 beforeDeckCollision = player.m_20182_();
            resolveVirtualCollision(player);
            markDeckSupported(player);
            // Moved more than 1e-5 by collision: a full correction. Otherwise a deck-supported
            // carry packet is enough.
            if (player.m_20182_().m_82557_(beforeDeckCollision) > 1.0E-10D) {
                syncPlayerCorrection(player);
            } else {
                syncPlayerCarry(player, before, true, false);
            }
            return true;
        }
        // Not landed on the deck: stop the path at the hull if it crossed it.
        if (stopSweptEntityAtHull(player, previousWorld, this.m_20182_(), this.m_146908_(), this.m_20182_(), this.m_146908_())) {
            syncPlayerCorrection(player);
            return true;
        }
        // Finally push out of any overlap, and correct the client only when that moved the player.
        resolveVirtualCollision(player);
        boolean moved = player.m_20182_().m_82557_(before) > 1.0E-10D;
        if (moved) {
            syncPlayerCorrection(player);
        }
        return moved;
    }

    private boolean intersectsVirtualHull(Entity entity, Vec3 localFeet) {
        // Width floor of 0.16 blocks so very thin entities still get a testable box.
        double halfWidth = Math.max(0.08D, entity.m_20205_() * 0.5D);
        AABB box = new AABB(
                localFeet.f_82479_ - halfWidth, localFeet.f_82480_, localFeet.f_82481_ - halfWidth,
                localFeet.f_82479_ + halfWidth, localFeet.f_82480_ + entity.m_20206_(), localFeet.f_82481_ + halfWidth);
        return intersectsVirtualBox(box);
    }

    /**
     * Scans every cell the box could touch and tests each part of each block's collision shape.
     * Cells centre on integer x/z, hence the 0.5 offsets; y checks one extra layer below and above
     * so shapes that reach out of their own cell are also found.
     */
    private boolean intersectsVirtualBox(AABB box) {
        int minX = Mth.m_14107_(box.f_82288_ - 0.5D);
        int maxX = Mth.m_14107_(box.f_82291_ + 0.5D);
        int minY = Mth.m_14107_(box.f_82289_) - 1;
        int maxY = Mth.m_14107_(box.f_82292_) + 1;
        int minZ = Mth.m_14107_(box.f_82290_ - 0.5D);
        int maxZ = Mth.m_14107_(box.f_82293_ + 0.5D);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // Empty cells are skipped. Blocks without collision shapes, such as fire, have
                    // no parts to test.
                    LingzhouShipData.ShipBlock shipBlock = blockMap.get(new BlockPos(x, y, z));
                    if (shipBlock == null) {
                        continue;
                    }
                    VoxelShape shape = shipBlock.state().m_60812_(m_9236_(), BlockPos.f_121853_);
                    for (AABB part : shape.m_83299_()) {
                        // Ship blocks are centred on their local x/z coordinates.
                        AABB solid = part.m_82386_(x - 0.5D, y, z - 0.5D);
                        if (box.m_82381_(solid)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Finds the floor a walker reaches when moving from previousLocal to targetLocal over steps no
     * taller than its m_274421_ value, capped at 1.5. Returns NaN when no step was climbed, a step
     * is too tall or blocked, or the final position has no matching support.
     */
    private double findStepUpFloor(Entity entity, Vec3 previousLocal, Vec3 targetLocal) {
        double maxStep = Mth.m_14008_(entity.m_274421_(), 0.0D, 1.5D);
        if (maxStep <= 1.0E-5D) {
            return Double.NaN;
        }
        // The walk must start on a floor. The previous position is preferred, and the target
        // position is used when the previous one has none.
        double startFloor = stepStartingFloor(previousLocal, entity.m_20205_());
        Vec3 startLocal = previousLocal;
        if (!Double.isFinite(startFloor)) {
            startFloor = stepStartingFloor(targetLocal, entity.m_20205_());
            startLocal = targetLocal;
        }
        if (!Double.isFinite(startFloor)) {
            return Double.NaN;
        }

        double horizontalDistance = Math.sqrt(Mth.m_144952_(targetLocal.f_82479_ - startLocal.f_82479_)
                + Mth.m_144952_(targetLocal.f_82481_ - startLocal.f_82481_));
        // Samples every 0.08 blocks horizontally. A 0.3 block move gives 4 samples.
        int samples = Math.max(1, (int) Math.ceil(horizontalDistance / 0.08D));
        double floor = startFloor;
        boolean stepped = false;
        for (int sample = 1; sample <= samples; sample++) {
            double fraction = sample / (double) samples;
            double sampleX = Mth.m_14139_(fraction, startLocal.f_82479_, targetLocal.f_82479_);
            double sampleZ = Mth.m_14139_(fraction, startLocal.f_82481_, targetLocal.f_82481_);
            AABB sampleBox = localEntityBox(entity, sampleX, floor, sampleZ);
            // A sample that does not hit the hull at the current floor needs no step. The tiny x/z
            // growth catches faces that just touch.
            if (!intersectsVirtualBox(sampleBox.m_82377_(0.0001D, 0.0D, 0.0001D))) {
                continue;
            }
            // A blocked sample must rise to some reachable top with clear room above it, or the
            // whole step-up fails.
            double steppedFloor = reachableStepTop(entity, sampleBox, floor, maxStep);
            if (!Double.isFinite(steppedFloor)) {
                return Double.NaN;
            }
            floor = steppedFloor;
            stepped = true;
        }
        if (!stepped) {
            return Double.NaN;
        }
        // The raised floor is accepted only when the target actually has support within 0.12 of
        // it, so stepping onto thin air is rejected.
        double finalFloor = supportingFloor(new Vec3(targetLocal.f_82479_, floor, targetLocal.f_82481_), entity.m_20205_());
        return Double.isFinite(finalFloor) && Math.abs(finalFloor - floor) <= 0.12D
                ? floor : Double.NaN;
    }

    /**
     * Feet 0.18 below to 0.24 above a supporting floor count as standing on it.
     */
    private double stepStartingFloor(Vec3 localFeet, float width) {
        double floor = supportingFloor(localFeet, width);
        return Double.isFinite(floor)
                && localFeet.f_82480_ >= floor - 0.18D
                && localFeet.f_82480_ <= floor + 0.24D ? floor : Double.NaN;
    }

    /**
     * Collects the distinct collision tops touching the sample box that lie above the current
     * floor and no higher than the step limit. Climbing a slab-topped block from floor 0 with a
     * 0.6 step finds top 0.5 but not 1.0.
     */
    private double reachableStepTop(Entity entity, AABB sampleBox, double currentFloor, double maxStep) {
        List<Double> tops = new ArrayList<>();
        int minX = Mth.m_14107_(sampleBox.f_82288_ - 0.5D);
        int maxX = Mth.m_14107_(sampleBox.f_82291_ + 0.5D);
        int minY = Mth.m_14107_(sampleBox.f_82289_) - 1;
        // The scan reaches one cell above the highest step top, so every candidate part is found.
        int maxY = Mth.m_14107_(currentFloor + maxStep) + 1;
        int minZ = Mth.m_14107_(sampleBox.f_82290_ - 0.5D);
        int maxZ = Mth.m_14107_(sampleBox.f_82293_ + 0.5D);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    LingzhouShipData.ShipBlock shipBlock = blockMap.get(new BlockPos(x, y, z));
                    if (shipBlock == null) {
                        continue;
                    }
                    VoxelShape shape = shipBlock.state().m_60812_(m_9236_(), BlockPos.f_121853_);
                    for (AABB part : shape.m_83299_()) {
                        AABB solid = part.m_82386_(x - 0.5D, y, z - 0.5D);
                        if (!sampleBox.m_82377_(0.0001D, 0.0D, 0.0001D).m_82381_(solid)) {
                            continue;
                        }
                        double rise = solid.f_82292_ - currentFloor;
                        // Tops equal within 1e-5 are stored once, so overlapping parts are not
                        // tried twice.
                        if (rise > 1.0E-5D && rise <= maxStep + 1.0E-5D
                                && tops.stream().noneMatch(existing -> Math.abs(existing - solid.f_82292_) < 1.0E-5D)) {
                            tops.add(solid.f_82292_);
                        }
                    }
                }
            }
        }
        // Lowest reachable top whose raised box is clear wins.
        tops.sort(Double::compareTo);
        for (double top : tops) {
            // The box is raised to just above the top and must fit there, or the next taller top
            // is tried.
            AABB raised = sampleBox.m_82386_(0.0D, top - currentFloor + 1.0E-5D, 0.0D);
            if (!intersectsVirtualBox(raised)) {
                return top;
            }
        }
        return Double.NaN;
    }

    /**
     * Box in local coordinates with the same 0.08 minimum half width as intersectsVirtualHull.
     */
    private static AABB localEntityBox(Entity entity, double x, double feetY, double z) {
        double halfWidth = Math.max(0.08D, entity.m_20205_() * 0.5D);
        return new AABB(x - halfWidth, feetY, z - halfWidth, x + halfWidth, feetY + entity.m_20206_(), z + halfWidth);
    }

    /**
     * Creates the record if needed and stamps both support and touch with the current entity tick.
     */
    private void markDeckSupported(Entity entity) {
        DeckCarryState state = deckCarryStates.computeIfAbsent(entity.m_20148_(), ignored -> new DeckCarryState());
        state.lastSupportedTick = f_19797_;
        state.lastTouchedTick = f_19797_;
    }

    /**
     * Keeps the record and its pending carries but ends the grace window, so a player who walked
     * off is not pulled back.
     */
    private void releaseDeckSupport(Entity entity) {
        DeckCarryState state = deckCarryStates.get(entity.m_20148_());
        if (state == null) {
            return;
        }
        state.lastSupportedTick = Integer.MIN_VALUE;
        state.lastTouchedTick = f_19797_;
    }

    /**
     * Only refreshes a record that already exists, so it does not create records for every
     * airborne entity.
     */
    private void touchDeckCarryState(Entity entity) {
        DeckCarryState state = deckCarryStates.get(entity.m_20148_());
        if (state != null) {
            state.lastTouchedTick = f_19797_;
        }
    }

    /**
     * With support at tick 100 and a grace of 20, ticks 100 to 120 pass and tick 121 fails. A
     * counter lower than the stored tick also fails.
     */
    private boolean wasDeckSupportedRecently(DeckCarryState state, int graceTicks) {
        return state != null
                && state.lastSupportedTick != Integer.MIN_VALUE
                && f_19797_ >= state.lastSupportedTick
                && f_19797_ - state.lastSupportedTick <= graceTicks;
    }

    /**
     * Sends a player how far the ship moved them, with a sequence number, and queues that
     * displacement until the client acknowledges it. Non-players and zero moves without support
     * are skipped; supported moves are always sent.
     */
    private void syncPlayerCarry(Entity entity, Vec3 before, boolean deckSupported, boolean inheritEscapeMotion) {
        if (!(entity instanceof ServerPlayer serverPlayer)) {
            return;
        }
        Vec3 displacement = entity.m_20182_().m_82546_(before);
        if (!deckSupported && !inheritEscapeMotion && displacement.m_82556_() <= 1.0E-10D) {
            return;
        }
        // Queueing works per player, so the sequence numbers in one queue keep increasing until
        // the counter wraps.
        DeckCarryState state = deckCarryStates.computeIfAbsent(entity.m_20148_(), ignored -> new DeckCarryState());
        // Too many unacknowledged carries: fall back to a full position correction.
        if (state.pendingCarries.size() >= 40) {
            syncPlayerCorrection(entity);
            return;
        }
        // The number is taken and the shared counter advances, wrapping Integer.MAX_VALUE back to
        // 1.
        int sequence = nextCarrySequence;
        nextCarrySequence = nextCarrySequence == Integer.MAX_VALUE ? 1 : nextCarrySequence + 1;
        // For supported carries, the queued y part is 0, because the packet sends absolute y
        // instead.
        Vec3 carriedDisplacement = new Vec3(
                displacement.f_82479_,
                deckSupported ? 0.0D : displacement.f_82480_,
                displacement.f_82481_);
        state.pendingCarries.addLast(new PendingCarry(sequence, carriedDisplacement));
        state.lastTouchedTick = f_19797_;
        // If the connection implements the bridge, its movement baseline is shifted by the same
        // displacement, so the server's checks start from the carried position.
        if (serverPlayer.f_8906_ instanceof LingzhouPlayerConnectionBridge bridge) {
            bridge.immortalCultivation$translateLingzhouMovementBaseline(displacement);
        }
        // Supported carries send the absolute feet y to snap to; other carries send the y delta.
        double actualY = deckSupported ? entity.m_20186_() : displacement.f_82480_;
        PacketDistributor.sendToPlayer(serverPlayer, new LingzhouPayloads.ClientboundShipCarry(
                m_19879_(), sequence, displacement.f_82479_, actualY, displacement.f_82481_, deckSupported, inheritEscapeMotion));
    }

    /**
     * Used when a carry cannot be described as a plain displacement. It drops all pending carries,
     * then calls the connection's m_9953_ and m_9774_ with the player's current position and
     * rotation.
     */
    private void syncPlayerCorrection(Entity entity) {
        if (!(entity instanceof ServerPlayer serverPlayer)) {
            return;
        }
        DeckCarryState state = deckCarryStates.computeIfAbsent(entity.m_20148_(), ignored -> new DeckCarryState());
        state.pendingCarries.clear();
        state.lastTouchedTick = f_19797_;
        serverPlayer.f_8906_.m_9953_();
        serverPlayer.f_8906_.m_9774_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(),
                serverPlayer.m_146908_(), serverPlayer.m_146909_());
    }

    /**
     * Drops every pending carry up to and including the acknowledged number: pending 5, 6, 7 with
     * acknowledgement 6 leaves 7.
     */
    public void acknowledgePlayerCarry(ServerPlayer player, int sequence) {
        DeckCarryState state = deckCarryStates.get(player.m_20148_());
        if (state == null) {
            return;
        }
        while (!state.pendingCarries.isEmpty() && state.pendingCarries.peekFirst().sequence() <= sequence) {
            GameApi.removeFirst(state.pendingCarries);
        }
        state.lastTouchedTick = f_19797_;
    }

    /**
     * Sum of the carries the client has not yet confirmed, so callers can account for movement
     * still in flight. Returns zero when nothing is pending.
     */
    public Vec3 unacknowledgedCarry(ServerPlayer player) {
        DeckCarryState state = deckCarryStates.get(player.m_20148_());
        if (state == null || state.pendingCarries.isEmpty()) {
            return Vec3.f_82478_;
        }
        Vec3 remaining = Vec3.f_82478_;
        for (PendingCarry carry : state.pendingCarries) {
            remaining = remaining.m_82549_(carry.displacement());
        }
        state.lastTouchedTick = f_19797_;
        return remaining;
    }

    /**
     * Pushes an entity out of every virtual block it overlaps, working in the ship's local frame.
     * Each of up to 6 passes applies the smallest single correction found among all overlapping
     * parts. An upward push counts as landing on the deck.
     */
    private void resolveVirtualCollision(Entity entity) {
        // Feet position in the local frame of the current pose, so blocks can be looked up by
        // cell.
        Vec3 localFeet = LingzhouShipData.inverseRotateYaw(entity.m_20182_().m_82546_(this.m_20182_()), this.m_146908_());
        double halfWidth = Math.max(0.08D, entity.m_20205_() * 0.5D);
        AABB box = new AABB(localFeet.f_82479_ - halfWidth, localFeet.f_82480_, localFeet.f_82481_ - halfWidth,
                localFeet.f_82479_ + halfWidth, localFeet.f_82480_ + entity.m_20206_(), localFeet.f_82481_ + halfWidth);
        boolean groundedByVirtualFloor = false;
        // Push the box out along the smallest separation, a few times at most.
        for (int iteration = 0; iteration < 6; iteration++) {
            Vec3 bestCorrection = null;
            double bestPenetration = Double.POSITIVE_INFINITY;
            int minX = Mth.m_14107_(box.f_82288_ - 0.5D);
            int maxX = Mth.m_14107_(box.f_82291_ + 0.5D);
            int minY = Mth.m_14107_(box.f_82289_) - 1;
            int maxY = Mth.m_14107_(box.f_82292_) + 1;
            int minZ = Mth.m_14107_(box.f_82290_ - 0.5D);
            int maxZ = Mth.m_14107_(box.f_82293_ + 0.5D);
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        LingzhouShipData.ShipBlock shipBlock = blockMap.get(new BlockPos(x, y, z));
                        if (shipBlock == null) {
                            continue;
                        }
                        VoxelShape shape = shipBlock.state().m_60812_(m_9236_(), BlockPos.f_121853_);
                        for (AABB part : shape.m_83299_()) {
                            AABB solid = part.m_82386_(x - 0.5D, y, z - 0.5D);
                            if (!box.m_82381_(solid)) {
                                continue;
                            }
                            // Falling is judged from the entity's motion, including zero, so a
                            // standing entity is also lifted onto low tops.
                            Vec3 correction = separation(box, solid, entity.m_20184_().f_82480_ <= 0.0D);
                            double penetration = correction.m_82556_();
                            if (penetration < bestPenetration) {
                                bestPenetration = penetration;
                                bestCorrection = correction;
                            }
                        }
                    }
                }
            }
            // No overlap remains, so later passes would do nothing.
            if (bestCorrection == null) {
                break;
            }
            // Box and feet move together, so the next pass tests the corrected position.
            box = box.m_82383_(bestCorrection);
            localFeet = localFeet.m_82549_(bestCorrection);
            if (bestCorrection.f_82480_ > 0.0D) {
                groundedByVirtualFloor = true;
            }
        }
        // The position is written back only when it moved by more than 1e-4 blocks, so unchanged
        // entities are not touched.
        Vec3 correctedWorld = LingzhouShipData.rotateYaw(localFeet, this.m_146908_()).m_82549_(this.m_20182_());
        if (correctedWorld.m_82557_(entity.m_20182_()) > 1.0E-8D) {
            entity.m_6034_(correctedWorld.f_82479_, correctedWorld.f_82480_, correctedWorld.f_82481_);
        }
        // Landing removes any downward speed and the fall distance, and marks the entity on
        // ground.
        if (groundedByVirtualFloor) {
            Vec3 motion = entity.m_20184_();
            entity.m_20334_(motion.f_82479_, Math.max(0.0D, motion.f_82480_), motion.f_82481_);
            entity.f_19789_ = 0.0F;
            entity.m_6853_(true);
        }
    }

    /**
     * Returns the smallest axis push that separates the entity box from the solid part, with a
     * 1e-5 overshoot so they end strictly apart. Negative values push toward negative axes.
     */
    private static Vec3 separation(AABB entity, AABB solid, boolean falling) {
        // Each value is the move that makes that face clear. For example, left is how far x must
        // decrease so the entity's max x meets the solid's min x.
        double left = solid.f_82288_ - entity.f_82291_;
        double right = solid.f_82291_ - entity.f_82288_;
        double down = solid.f_82289_ - entity.f_82292_;
        double up = solid.f_82292_ - entity.f_82289_;
        double north = solid.f_82290_ - entity.f_82293_;
        double south = solid.f_82293_ - entity.f_82290_;

        // A falling entity whose feet are near or above the block's top is lifted onto it
        // rather than pushed sideways.
        if (falling && entity.f_82289_ >= solid.f_82292_ - 0.45D
                && up <= 0.65D) {
            // Feet at 0.7 inside a block topped at 1.0 give up = 0.3. Since 0.7 is at least 0.55,
            // the entity is lifted 0.30001 instead of being pushed sideways by a possibly shorter
            // side distance.
            return new Vec3(0.0D, up + 1.0E-5D, 0.0D);
        }

        // Ties keep the earlier candidate, in the order left, right, down, up, north, south.
        Vec3 best = new Vec3(left - 1.0E-5D, 0.0D, 0.0D);
        double bestMagnitude = Math.abs(left);
        if (Math.abs(right) < bestMagnitude) {
            best = new Vec3(right + 1.0E-5D, 0.0D, 0.0D);
            bestMagnitude = Math.abs(right);
        }
        if (Math.abs(down) < bestMagnitude) {
            best = new Vec3(0.0D, down - 1.0E-5D, 0.0D);
            bestMagnitude = Math.abs(down);
        }
        if (Math.abs(up) < bestMagnitude) {
            best = new Vec3(0.0D, up + 1.0E-5D, 0.0D);
            bestMagnitude = Math.abs(up);
        }
        if (Math.abs(north) < bestMagnitude) {
            best = new Vec3(0.0D, 0.0D, north - 1.0E-5D);
            bestMagnitude = Math.abs(north);
        }
        if (Math.abs(south) < bestMagnitude) {
            best = new Vec3(0.0D, 0.0D, south + 1.0E-5D);
        }
        return best;
    }

    /**
     * Highest floor under a 3 by 3 grid of points across the footprint, inset by 0.025 from the
     * edges. A 0.6 wide entity samples at -0.275, 0 and 0.275. Returns NaN when no point has a
     * floor.
     */
    private double supportingFloor(Vec3 localFeet, float width) {
        double half = Math.max(0.04D, width * 0.5D - 0.025D);
        double[] offsets = {-half, 0.0D, half};
        double best = Double.NEGATIVE_INFINITY;
        for (double dx : offsets) {
            for (double dz : offsets) {
                best = Math.max(best, supportingFloorAt(localFeet.f_82479_ + dx, localFeet.f_82480_, localFeet.f_82481_ + dz));
            }
        }
        return Double.isFinite(best) ? best : Double.NaN;
    }

    /**
     * Same 3 by 3 grid as supportingFloor, but looks up to maxDrop below the feet for recently
     * supported entities that are in the air.
     */
    private double supportingFloorBelow(Vec3 localFeet, float width, double maxDrop) {
        double half = Math.max(0.04D, width * 0.5D - 0.025D);
        double[] offsets = {-half, 0.0D, half};
        double best = Double.NEGATIVE_INFINITY;
        for (double dx : offsets) {
            for (double dz : offsets) {
                best = Math.max(best, supportingFloorBelowAt(localFeet.f_82479_ + dx, localFeet.f_82480_, localFeet.f_82481_ + dz, maxDrop));
            }
        }
        return Double.isFinite(best) ? best : Double.NaN;
    }

    /**
     * Scans the column from just above the feet down to one cell below feet - maxDrop. A collision
     * part counts when it spans the point in x and z and its top is between 0.08 above the feet
     * and maxDrop below them.
     */
    private double supportingFloorBelowAt(double localX, double feetY, double localZ, double maxDrop) {
        int x = Mth.m_14107_(localX + 0.5D);
        int z = Mth.m_14107_(localZ + 0.5D);
        int startY = Mth.m_14107_(feetY + 0.15D);
        int minY = Mth.m_14107_(feetY - maxDrop) - 1;
        double best = Double.NEGATIVE_INFINITY;
        for (int y = startY; y >= minY; y--) {
            LingzhouShipData.ShipBlock shipBlock = blockMap.get(new BlockPos(x, y, z));
            if (shipBlock == null) {
                continue;
            }
            VoxelShape shape = shipBlock.state().m_60812_(m_9236_(), BlockPos.f_121853_);
            if (shape.m_83281_()) {
                continue;
            }
            for (AABB part : shape.m_83299_()) {
                AABB solid = part.m_82386_(x - 0.5D, y, z - 0.5D);
                if (localX < solid.f_82288_ - 1.0E-6D || localX > solid.f_82291_ + 1.0E-6D
                        || localZ < solid.f_82290_ - 1.0E-6D || localZ > solid.f_82293_ + 1.0E-6D) {
                    continue;
                }
                double top = solid.f_82292_;
                double distance = feetY - top;
                if (distance >= -0.08D && distance <= maxDrop + 1.0E-6D) {
                    best = Math.max(best, top);
                }
            }
        }
        return best;
    }

    /**
     * One queued carry: its sequence number and the displacement the client has yet to confirm.
     */
    private record PendingCarry(int sequence, Vec3 displacement) {
    }

    /** Highest collision top beneath the local point within stepping reach, or negative infinity. */
    private double supportingFloorAt(double localX, double feetY, double localZ) {
        // Cells centre on integer x/z, so local x 1.4 falls in cell 1 and 1.6 in cell 2.
        int cellX = Mth.m_14107_(localX + 0.5D);
        int cellZ = Mth.m_14107_(localZ + 0.5D);
        // Three cells are scanned, starting at the one holding feet + 0.15, so a top slightly
        // above the feet is still found.
        int base = Mth.m_14107_(feetY + 0.15D);
        double floor = Double.NEGATIVE_INFINITY;
        for (int y = base; y >= base - 2; y--) {
            LingzhouShipData.ShipBlock block = this.blockMap.get(new BlockPos(cellX, y, cellZ));
            if (block == null) continue;
            VoxelShape shape = block.state().m_60812_(this.m_9236_(), BlockPos.f_121853_);
            if (shape.m_83281_()) continue;
            for (AABB local : shape.m_83299_()) {
                AABB world = local.m_82386_(cellX - 0.5D, y, cellZ - 0.5D);
                if (localX < world.f_82288_ - 1.0E-6D || localX > world.f_82291_ + 1.0E-6D
                        || localZ < world.f_82290_ - 1.0E-6D || localZ > world.f_82293_ + 1.0E-6D) continue;
                double top = world.f_82292_;
                // A top is accepted when the feet are 0.36 below to 0.48 above it. The highest
                // accepted top wins.
                if (feetY < top - 0.36D || feetY > top + 0.48D) continue;
                floor = Math.max(floor, top);
            }
        }
        return floor;
    }

    /**
     * Stores the latest packet and gives it 10 ticks to live; the tick also ORs in the pilot's own
     * movement fields.
     */
    public void setPilotInput(boolean forward, boolean back, boolean left, boolean right, boolean up, boolean down) {
        this.inputForward = forward;
        this.inputBack = back;
        this.inputLeft = left;
        this.inputRight = right;
        this.inputUp = up;
        this.inputDown = down;
        this.inputTicks = 10;
    }

    /**
     * A rider with pilot permission becomes the active pilot. A non-rider is accepted only as the
     * remembered pilot, alive and in this level, with m_20238_ to the helm exit point no more than
     * 64.
     */
    public boolean acceptsPilotInput(ServerPlayer player) {
        boolean riding = player.m_20202_() == this || this.m_20197_().contains(player);
        if (riding && this.canPilot(player)) {
            this.activePilot = player.m_20148_();
            return true;
        }
        return this.activePilot != null
                && this.activePilot.equals(player.m_20148_())
                && player.m_9236_() == this.m_9236_()
                && player.m_6084_()
                && player.m_20238_(this.helmExitPosition()) <= 64.0D;
    }

    /**
     * Clears pilot and input only for the current pilot, but always tells a server player's client
     * that it is not piloting.
     */
    public void endPiloting(Player player) {
        if (this.activePilot != null && this.activePilot.equals(player.m_20148_())) {
            this.activePilot = null;
            this.clearInput();
        }
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, new LingzhouPayloads.ClientboundPilotState(this.m_19879_(), false));
        }
    }

    /**
     * Prefers the controlling passenger and remembers it. Otherwise it keeps the remembered pilot
     * under the same range test as acceptsPilotInput, and forgets the pilot when that test fails.
     */
    @Nullable
    private LivingEntity resolvePilot() {
        LivingEntity riding = this.m_6688_();
        if (riding != null) {
            this.activePilot = riding.m_20148_();
            return riding;
        }
        if (this.activePilot != null && this.m_9236_() instanceof ServerLevel level) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(this.activePilot);
            if (player != null && player.m_9236_() == this.m_9236_() && player.m_6084_()
                    && player.m_20238_(this.helmExitPosition()) <= 64.0D) {
                return player;
            }
        }
        this.activePilot = null;
        return null;
    }

    /**
     * Clears only the flags; inputTicks keeps counting down on its own.
     */
    private void clearInput() {
        this.inputForward = this.inputBack = this.inputLeft = this.inputRight = this.inputUp = this.inputDown = false;
    }

    /**
     * All interaction goes through the virtual ray trace, because the entity itself has no
     * per-block hit boxes.
     */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return this.interactVirtual(player, hand);
    }

    /**
     * A refused pilot is told why, and its client that it is not piloting, so it stops waiting
     * for the helm.
     */
    private InteractionResult refuseHelm(Player player, String reason) {
        // The reason is the last part of a translation key under the lingzhou message prefix.
        player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou." + reason), true);
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, new LingzhouPayloads.ClientboundPilotState(this.m_19879_(), false));
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Resolves what the player is looking at in the virtual grid and acts by priority: helm (cycle
     * mode or mount), core menu, stored container, open/close toggle, igniting item, then placing
     * a block in the empty cell before the hit. Returns PASS when nothing applies.
     */
    public InteractionResult interactVirtual(Player player, InteractionHand hand) {
        // Clients report success without acting; the server decides the outcome.
        if (this.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        RayHit hit = this.trace(player);
        if (hit == null) return InteractionResult.PASS;
        LingzhouShipData.ShipBlock selected = this.blockMap.get(hit.localPos());
        if (selected == null) return InteractionResult.PASS;
        if (selected.state().m_60713_(ModBlocks.LINGZHOU_HELM.get())) {
            // With the m_6144_ check on, a server player cycles the control mode instead of
            // mounting.
            if (player.m_6144_() && player instanceof ServerPlayer serverPlayer) {
                this.cycleControlMode(serverPlayer);
                return InteractionResult.CONSUME;
            }
            if (!this.coreActive) return this.refuseHelm(player, "activate_first");
            if (!this.canPilot(player)) return this.refuseHelm(player, "no_pilot_permission");
            // The helm takes one controlling rider; another player is refused while it is taken.
            if (this.m_6688_() != null && this.m_6688_() != player) return this.refuseHelm(player, "helm_occupied");
            boolean mounted = player.m_7998_(this, true);
            LOGGER.info("[LingzhouDebug] helm mount player={} ship={} success={} core={} passengerCount={} pos={} helm={}",
                    player.m_7755_().getString(), this.m_19879_(), mounted, this.coreActive,
                    this.m_20197_().size(), formatVector(this.m_20182_()), formatVector(this.helmExitPosition()));
            if (mounted) {
                this.activePilot = player.m_20148_();
                this.clearInput();
                if (player instanceof ServerPlayer pilotPlayer) {
                    // After mounting, the player's flight is suspended, and the client is told it
                    // is piloting so it starts sending control packets.
                    JindanCreativeFlight.suspendForLingzhouHelm(pilotPlayer);
                    PacketDistributor.sendToPlayer(pilotPlayer, new LingzhouPayloads.ClientboundPilotState(this.m_19879_(), true));
                }
                player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.pilot_controls"), true);
                this.m_9236_().m_5594_(null, this.worldBlockPos(selected.localPos()), GameApi.soundValue(SoundEvents.f_11677_), SoundSource.BLOCKS, 0.8F, 1.15F);
            }
            return InteractionResult.CONSUME;
        }
        // The core opens this entity's own five-slot menu.
        if (selected.state().m_60734_() instanceof LingzhouCoreBlock && player instanceof ServerPlayer serverPlayer) {
            serverPlayer.m_5893_(this);
            return InteractionResult.CONSUME;
        }
        // Any block carrying block entity data is offered as a container. openVirtualContainer
        // returns true even when it refuses, so these blocks never fall through to the later
        // branches.
        if (selected.blockEntityTag() != null && player instanceof ServerPlayer serverPlayer && this.openVirtualContainer(serverPlayer, selected)) {
            return InteractionResult.CONSUME;
        }
        // Blocks with the f_61446_ property toggle it. Doors go through setVirtualDoorOpen so both
        // halves change together.
        if (selected.state().m_61138_(BlockStateProperties.f_61446_)) {
            boolean open = !selected.state().m_61143_(BlockStateProperties.f_61446_);
            if (selected.state().m_60734_() instanceof DoorBlock) {
                this.setVirtualDoorOpen(selected, open);
            } else {
                BlockState next = selected.state().m_61124_(BlockStateProperties.f_61446_, open);
                this.replaceVirtualBlock(selected.localPos(), next, selected.blockEntityTag(), true);
            }
            this.m_9236_().m_5594_(null, this.worldBlockPos(selected.localPos()), SoundEvents.f_12627_, SoundSource.BLOCKS, 0.8F, open ? 1.05F : 0.92F);
            return InteractionResult.CONSUME;
        }
        ItemStack held = player.m_21120_(hand);
        // Only for the two checked items, and only when something was ignited. The first item
        // takes 1 durability damage and the second is used up, unless the player's f_35937_
        // ability is set.
        if ((held.m_150930_(Items.f_42409_) || held.m_150930_(Items.f_42613_)) && this.igniteVirtualWithItem(player, hit)) {
            if (!player.m_150110_().f_35937_) {
                if (held.m_150930_(Items.f_42409_)) {
                    GameApi.hurtAndBreak(held, 1, player, GameApi.slotForHand(hand));
                } else {
                    GameApi.consume(held, 1, player);
                }
            }
            return InteractionResult.CONSUME;
        }
        // Placement needs a block item and an empty cell that the ray crossed just before the hit.
        if (!(held.m_41720_() instanceof BlockItem blockItem) || hit.previousAir() == null || this.blockMap.containsKey(hit.previousAir())) {
            return InteractionResult.PASS;
        }
        // The player's facing is mapped into the ship frame and reversed, so placed blocks face
        // the player as in normal placement.
        Direction facingPlayer = this.localPlayerDirection(player).m_122424_();
        BlockState placed = facePlacedBlockTowardPlayer(blockItem.m_40614_().m_49966_(), facingPlayer);
        if (!this.withinTierBounds(hit.previousAir())) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.edit_outside_range"), true);
            return InteractionResult.CONSUME;
        }
        // Edits are refused at 131072 blocks, with the limit shown to the player.
        if (this.blocks.size() >= 131072) {
            player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.lingzhou.edit_too_large", 131072), true);
            return InteractionResult.CONSUME;
        }
        // Blacklisted blocks, cores and helms cannot be placed on an existing ship, so each ship
        // keeps a single core and helm from its construction.
        if (placed.m_204336_(LingzhouShipData.BLACKLIST) || placed.m_60734_() instanceof LingzhouCoreBlock || placed.m_60713_(ModBlocks.LINGZHOU_HELM.get())) {
            return InteractionResult.PASS;
        }
        if (placed.m_60734_() instanceof DoorBlock door) {
            BlockPos upperPos = hit.previousAir().m_7494_();
            LingzhouShipData.ShipBlock lower = this.blockMap.get(hit.previousAir().m_7495_());
            // A door needs its upper cell in range and empty, room for two more blocks, and a
            // lower neighbour with a sturdy top face.
            if (!this.withinTierBounds(upperPos) || this.blockMap.containsKey(upperPos) || this.blocks.size() + 2 > 131072
                    || lower == null || !lower.state().m_60783_(this.m_9236_(), BlockPos.f_121853_, Direction.UP)) {
                return InteractionResult.CONSUME;
            }
            this.addVirtualDoor(hit.previousAir(), door, facingPlayer);
        } else {
            this.addVirtualBlock(hit.previousAir(), placed, null);
        }
        // The item is used up unless the player's f_35937_ ability is set.
        if (!player.m_150110_().f_35937_) held.m_41774_(1);
        this.m_9236_().m_5594_(null, this.worldBlockPos(hit.previousAir()), placed.m_60827_().m_56777_(), SoundSource.BLOCKS, 0.8F, 1.0F);
        return InteractionResult.CONSUME;
    }

    /**
     * TNT that is hit is triggered through onCaughtFire and removed from the ship. Otherwise fire
     * is tried in the cell the ray came from, then in the cell above the hit block.
     */
    private boolean igniteVirtualWithItem(Player player, RayHit hit) {
        LingzhouShipData.ShipBlock hitBlock = this.blockMap.get(hit.localPos());
        if (hitBlock == null) return false;
        if (hitBlock.state().m_60734_() instanceof TntBlock) {
            hitBlock.state().onCaughtFire(this.m_9236_(), this.worldBlockPos(hit.localPos()), Direction.UP, player);
            this.removeVirtualBlock(hit.localPos());
            return true;
        }
        if (hit.previousAir() != null && this.igniteVirtualAir(hit.previousAir())) return true;
        return this.igniteVirtualAir(hit.localPos().m_7494_());
    }

    /**
     * Converts the player's world facing into the ship frame and picks the dominant horizontal
     * axis. Ties between x and z go to the z axis.
     */
    private Direction localPlayerDirection(Player player) {
        Direction worldDirection = player.m_6350_();
        Vec3 local = LingzhouShipData.inverseRotateYaw(new Vec3(worldDirection.m_122429_(), 0.0D, worldDirection.m_122431_()), this.m_146908_());
        if (Math.abs(local.f_82479_) > Math.abs(local.f_82481_)) return local.f_82479_ >= 0.0D ? Direction.EAST : Direction.WEST;
        return local.f_82481_ >= 0.0D ? Direction.SOUTH : Direction.NORTH;
    }

    private static BlockState facePlacedBlockTowardPlayer(BlockState state, Direction facingPlayer) {
        // Stairs are turned the other way. The value goes to whichever of the two facing
        // properties the state has, or the state is left as is.
        Direction value = state.m_60734_() instanceof StairBlock ? facingPlayer.m_122424_() : facingPlayer;
        if (state.m_61138_(BlockStateProperties.f_61374_)) return state.m_61124_(BlockStateProperties.f_61374_, value);
        if (state.m_61138_(BlockStateProperties.f_61372_)) return state.m_61124_(BlockStateProperties.f_61372_, value);
        return state;
    }

    /**
     * Centred cube of side dimension() around the origin. Dimension 9 allows -4 to 4; dimension 8
     * allows -4 to 3.
     */
    private boolean withinTierBounds(BlockPos pos) {
        int half = this.tier.dimension() / 2;
        int max = this.tier.dimension() - half - 1;
        return pos.m_123341_() >= -half && pos.m_123341_() <= max
                && pos.m_123342_() >= -half && pos.m_123342_() <= max
                && pos.m_123343_() >= -half && pos.m_123343_() <= max;
    }

    /**
     * Clicks on a precise point also use the virtual trace; the look vector is ignored.
     */
    public InteractionResult m_7111_(Player player, Vec3 look, InteractionHand hand) {
        return this.m_6096_(player, hand);
    }

    /**
     * Only damage whose source is a player does anything, and it becomes a mining attempt on the
     * looked-at block.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return source.m_7639_() instanceof Player player && this.attackVirtual(player);
    }

    public boolean attackVirtual(Player player) {
        if (this.m_9236_().f_46443_) return false;
        RayHit hit = this.trace(player);
        if (hit == null) return false;
        if (!(player instanceof ServerPlayer serverPlayer)) return false;
        // A player with the f_35937_ ability breaks the block at once; anyone else starts or
        // continues timed mining.
        if (player.m_150110_().f_35937_) return this.breakVirtualBlock(serverPlayer, hit.localPos());
        this.continueVirtualMining(serverPlayer, hit.localPos(), true);
        return true;
    }

    /**
     * Called with mouseHeld true on each mining update. The dig stays valid only while the trace
     * still hits the requested cell. Progress accumulates from the first tick on that cell and
     * breaks the block when the rate times the ticks elapsed reaches 1.
     */
    public void continueVirtualMining(ServerPlayer player, BlockPos requestedLocal, boolean mouseHeld) {
        UUID playerId = player.m_20148_();
        if (!mouseHeld) {
            this.miningProgress.remove(playerId);
            return;
        }
        RayHit trace = this.trace(player);
        // Looking away, or at a block that cannot be mined, drops the progress.
        if (trace == null || !trace.localPos().equals(requestedLocal) || !this.canMineVirtual(requestedLocal)) {
            this.miningProgress.remove(playerId);
            return;
        }
        long now = this.m_9236_().m_46467_();
        VirtualMiningProgress old = this.miningProgress.get(playerId);
        // A new cell restarts the timer; the same cell keeps its start tick and refreshes the
        // update tick.
        VirtualMiningProgress progress = old == null || !old.localPos().equals(requestedLocal)
                ? new VirtualMiningProgress(requestedLocal.m_7949_(), now, now)
                : new VirtualMiningProgress(old.localPos(), old.startTick(), now);
        this.miningProgress.put(playerId, progress);
        if (player.m_150110_().f_35937_) {
            this.breakVirtualBlock(player, requestedLocal);
            this.miningProgress.remove(playerId);
            return;
        }
        LingzhouShipData.ShipBlock block = this.blockMap.get(requestedLocal);
        if (block == null) return;
        BlockPos worldPos = this.worldBlockPos(requestedLocal);
        float speed = block.state().m_60625_(player, this.m_9236_(), worldPos);
        // Counted inclusively: with a rate of 0.05 per tick, the block breaks on the 20th tick
        // (elapsed 19, times 20 update count).
        float progressValue = speed * (now - progress.startTick() + 1L);
        if (progressValue >= 1.0F && this.breakVirtualBlock(player, requestedLocal)) {
            this.miningProgress.remove(playerId);
        }
    }

    public LingzhouShipData.ShipBlock blockAt(BlockPos pos) { return this.blockMap.get(pos); }
    /**
     * The core, the helm and any block holding block entity data cannot be mined this way.
     */
    public boolean canMineVirtual(BlockPos pos) {
        LingzhouShipData.ShipBlock block = this.blockMap.get(pos);
        return block != null && !(block.state().m_60734_() instanceof LingzhouCoreBlock)
                && !block.state().m_60713_(ModBlocks.LINGZHOU_HELM.get()) && block.blockEntityTag() == null;
    }
    /**
     * Breaks a minable block: wears the held item, removes the block, plays the break effect, then
     * spawns drops if the player could harvest it. Players with the f_35937_ ability get no drops
     * and no tool wear.
     */
    private boolean breakVirtualBlock(ServerPlayer player, BlockPos local) {
        if (!(this.m_9236_() instanceof ServerLevel level) || !this.canMineVirtual(local)) return false;
        LingzhouShipData.ShipBlock block = this.blockMap.get(local);
        BlockState state = block.state();
        BlockPos world = this.worldBlockPos(local);
        ItemStack toolBeforeUse = player.m_21205_();
        // Drops use a copy of the tool taken before wear, so a tool that breaks now still counts
        // for the loot.
        ItemStack pickup = toolBeforeUse.m_41777_();
        boolean creative = player.m_150110_().f_35937_;
        boolean canHarvest = creative || state.canHarvestBlock(this.m_9236_(), world, player);
        if (!creative) {
            toolBeforeUse.m_41686_(this.m_9236_(), state, world, player);
        }
        // Remove the virtual cell before spawning the drops.
        this.removeVirtualBlock(local);
        // Level event 2001 with the block state id plays the break particles and sound at the
        // world cell.
        level.m_46796_(2001, world, Block.m_49956_(state));
        if (!creative && canHarvest) {
            state.m_60734_().m_6240_(level, player, world, state, null, pickup);
        }
        return true;
    }
    /**
     * Rounds the rotated block centre to a world cell, so the block's effects play where it
     * appears to be.
     */
    private BlockPos worldBlockPos(BlockPos local) {
        return BlockPos.m_274446_(localBlockCenter(local, this.m_146908_()).m_82549_(this.m_20182_()));
    }

    /**
     * Position relative to the ship origin with the yaw undone. localToWorldPoint is its inverse.
     */
    public Vec3 worldToLocalPoint(Vec3 world) {
        return LingzhouShipData.inverseRotateYaw(world.m_82546_(this.m_20182_()), this.m_146908_());
    }

    public Vec3 localToWorldPoint(Vec3 local) {
        return LingzhouShipData.rotateYaw(local, this.m_146908_()).m_82549_(this.m_20182_());
    }

    /**
     * Turns a projectile hit on a virtual block into a normal block impact. The impact event may
     * cancel it. Otherwise the hit is marked, incendiary projectiles start fire, the hit callback
     * runs, and surviving arrows are attached to the block.
     */
    public void handleProjectileImpact(Projectile projectile, RayHit hit) {
        // Ignored on clients, for removed or already attached projectiles, and when the hit cell
        // no longer has a block.
        if (this.m_9236_().f_46443_ || projectile.m_213877_()
                || LingzhouProjectileSupport.isAttached(projectile) || this.blockMap.get(hit.localPos()) == null) return;
        // The face is worked out in the ship frame, then rotated to the nearest world direction
        // for the hit result.
        Direction face = this.projectileHitFace(projectile, hit);
        BlockHitResult result = new BlockHitResult(hit.location(), face, this.worldBlockPos(hit.localPos()), false);
        if (ForgeEventFactory.onProjectileImpact(projectile, result)) {
            return;
        }
        // Marked before the callback runs, so this projectile is not handled twice.
        LingzhouProjectileSupport.markImpact(projectile);
        if (isIncendiaryProjectile(projectile)) {
            this.igniteFromProjectile(projectile, hit, face);
        }
        ((ProjectileInvoker) projectile).immortalCultivation$hitVirtualBlock(result);
        // Only attach arrows that the impact callback left alive and whose block still exists.
        if (projectile instanceof AbstractArrow arrow && !arrow.m_213877_()
                && this.blockMap.containsKey(hit.localPos())) {
            LingzhouProjectileSupport.attach(arrow, this, hit);
        }
    }

    private Direction projectileHitFace(Projectile projectile, RayHit hit) {
        Direction face = null;
        // The cell the ray came from, when adjacent, gives the face directly. Otherwise the face
        // opposing the projectile's local motion is used.
        if (hit.previousAir() != null) {
            BlockPos delta = hit.previousAir().m_121996_(hit.localPos());
            face = Direction.m_122378_(Integer.signum(delta.m_123341_()),
                    Integer.signum(delta.m_123342_()), Integer.signum(delta.m_123343_()));
        }
        if (face == null) {
            Vec3 localMotion = LingzhouShipData.inverseRotateYaw(projectile.m_20184_(), this.m_146908_());
            face = GameApi.nearest(localMotion.m_82490_(-1.0D));
        }
        Vec3 worldNormal = LingzhouShipData.rotateYaw(new Vec3(
                face.m_122429_(), face.m_122430_(), face.m_122431_()), this.m_146908_());
        return GameApi.nearest(worldNormal);
    }

    /**
     * Burning projectiles and fireballs count, as do entity types whose registry path contains
     * fireball, flame or meteor.
     */
    private static boolean isIncendiaryProjectile(Projectile projectile) {
        if (projectile.m_6060_() || projectile instanceof Fireball) return true;
        String path = BuiltInRegistries.f_256780_
                .m_7981_(projectile.m_6095_()).m_135815_().toLowerCase(Locale.ROOT);
        return path.contains("fireball") || path.contains("flame") || path.contains("meteor");
    }

    /**
     * Result of a virtual trace. previousAir is the last empty cell on the ray before the hit, or
     * null when the ray started inside the block.
     */
    public record RayHit(BlockPos localPos, @Nullable BlockPos previousAir, Vec3 location) {
        @Nullable public BlockPos previousAir() { return this.previousAir; }
    }

    /**
     * TNT is triggered and removed. Anything else starts fire in the cell the projectile came
     * from, or failing that in the first free neighbour in Direction order.
     */
    private void igniteFromProjectile(Projectile projectile, RayHit hit, Direction worldFace) {
        LingzhouShipData.ShipBlock struck = blockMap.get(hit.localPos());
        if (struck == null) return;
        if (struck.state().m_60734_() instanceof TntBlock) {
            LivingEntity igniter = projectile.m_19749_() instanceof LivingEntity living ? living : null;
            struck.state().onCaughtFire(m_9236_(), worldBlockPos(hit.localPos()), worldFace, igniter);
            removeVirtualBlock(hit.localPos());
        } else {
            BlockPos preferred = hit.previousAir();
            if (preferred != null && igniteVirtualAir(preferred)) return;
            for (Direction direction : Direction.values()) {
                if (igniteVirtualAir(hit.localPos().m_121945_(direction))) return;
            }
        }
    }

    private boolean igniteVirtualAir(BlockPos local) {
        // Fire needs an empty in-range cell that a flammable neighbour, a sturdy floor or a fire
        // source below can sustain.
        if (withinTierBounds(local) && !blockMap.containsKey(local) && canVirtualFireSurvive(local, blockMap)) {
            List<LingzhouShipData.ShipBlock> changed = new ArrayList<>(blocks);
            changed.add(new LingzhouShipData.ShipBlock(local.m_7949_(), virtualFireState(local, 0, blockMap), null));
            updateBlocks(changed);
            m_9236_().m_5594_(null, worldBlockPos(local), SoundEvents.f_11942_, SoundSource.BLOCKS, 0.8F, 1.0F);
            return true;
        }
        return false;
    }

    /**
     * Decides which blocks a destructive explosion destroys from the list as it was before the
     * blast, so blocks shield each other by their original layout. Then drops, effects, removal
     * and a single updateBlocks follow. The entity is removed when no block remains.
     */
    public void applyExplosion(Explosion explosion) {
        if (!(m_9236_() instanceof ServerLevel serverLevel) || blocks.isEmpty()) return;
        Explosion.BlockInteraction interaction = GameApi.blockInteraction(explosion);
        // Explosion modes other than destroy and destroy-with-decay leave the ship intact.
        if (interaction != Explosion.BlockInteraction.DESTROY && interaction != Explosion.BlockInteraction.DESTROY_WITH_DECAY) return;
        Vec3 center = explosion.getPosition();
        // A radius of 4 reaches blocks up to 9 blocks away.
        double maximumDistance = GameApi.explosionRadius(explosion) * 2.0 + 1.0;
        Set<BlockPos> destroyed = new HashSet<>();
        for (LingzhouShipData.ShipBlock block : List.copyOf(blocks)) {
            Vec3 blockCenter = localToWorldPoint(new Vec3(block.localPos().m_123341_(), block.localPos().m_123342_() + 0.5, block.localPos().m_123343_()));
            double distance = blockCenter.m_82554_(center);
            // Blocks whose m_60800_ value is negative are skipped. The other blocks lose force
            // along the way.
            if (distance > maximumDistance || block.state().m_60800_(m_9236_(), worldBlockPos(block.localPos())) < 0.0F) continue;
            // The force is radius times 0.7 plus 0.6 times the random draw, minus 0.75 per block
            // of distance. Radius 4 at distance 2 with a draw of 0.5 gives 4.0 - 1.5 = 2.5.
            double force = GameApi.explosionRadius(explosion) * (0.7 + f_19796_.m_188500_() * 0.6) - distance * 0.75;
            if (force <= 0.0) continue;
            force = attenuateExplosionRay(explosion, center, block.localPos(), force);
            float resistance = block.state().getExplosionResistance(m_9236_(), worldBlockPos(block.localPos()), explosion);
            // The block's own resistance is subtracted last: resistance 3 costs (3 + 0.3) * 0.3 =
            // 0.99.
            force -= (resistance + 0.3F) * 0.3F;
            if (force > 0.0) destroyed.add(block.localPos());
        }
        if (destroyed.isEmpty()) return;
        // Drops and effects use the block states from before removal.
        for (BlockPos local : destroyed) {
            LingzhouShipData.ShipBlock block = blockMap.get(local);
            if (block == null) continue;
            dropExplodedVirtualBlock(serverLevel, block, explosion);
            serverLevel.m_46796_(2001, worldBlockPos(local), Block.m_49956_(block.state()));
        }
        // Removals go one by one through the connection updater, so neighbours update their
        // connecting states before the single structural update.
        List<LingzhouShipData.ShipBlock> changed = blocks;
        for (BlockPos local : destroyed) changed = LingzhouVirtualBlockConnections.removeAndUpdate(m_9236_(), changed, local);
        updateBlocks(changed);
        if (blocks.isEmpty()) m_146870_();
    }

    /**
     * Walks the local ray from the blast to the target in 0.3 steps. Each distinct block crossed,
     * other than the target, subtracts (resistance + 0.3) * 0.3, and the walk stops once nothing
     * is left.
     */
    private double attenuateExplosionRay(Explosion explosion, Vec3 worldStart, BlockPos target, double force) {
        Vec3 localStart = worldToLocalPoint(worldStart);
        Vec3 localEnd = new Vec3(target.m_123341_(), target.m_123342_() + 0.5, target.m_123343_());
        Vec3 ray = localEnd.m_82546_(localStart);
        double distance = ray.m_82553_();
        // Blasts within 0.31 of the target are not attenuated at all.
        if (distance < 0.31) return force;
        int steps = Math.max(1, (int) Math.ceil(distance / 0.3));
        Set<BlockPos> visited = new HashSet<>();
        for (int step = 1; step < steps; step++) {
            Vec3 point = localStart.m_82549_(ray.m_82490_((double) step / steps));
            // Cells centre on integer x/z, hence the 0.5 shift before the coordinates become a
            // cell.
            BlockPos crossed = BlockPos.m_274561_(point.f_82479_ + 0.5, point.f_82480_, point.f_82481_ + 0.5);
            if (crossed.equals(target) || !visited.add(crossed)) continue;
            LingzhouShipData.ShipBlock blocker = blockMap.get(crossed);
            if (blocker == null) continue;
            float resistance = blocker.state().getExplosionResistance(m_9236_(), worldBlockPos(crossed), explosion);
            force -= (resistance + 0.3F) * 0.3F;
            if (force <= 0.0) return force;
        }
        return force;
    }

    /**
     * Stored container contents always spill. Loot drops are produced only if the block allows
     * them, but m_7592_ is called on the block whether
     * or not it dropped anything.
     */
    private void dropExplodedVirtualBlock(ServerLevel serverLevel, LingzhouShipData.ShipBlock block, Explosion explosion) {
        // Drops appear at the block's current world cell.
        BlockPos worldPos = worldBlockPos(block.localPos());
        BlockEntity blockEntity = loadVirtualBlockEntity(block);
        // Only block entities that are containers spill stored items, whatever the loot rules say.
        if (blockEntity instanceof Container container) {
            for (int slot = 0; slot < container.m_6643_(); slot++) {
                Block.m_49840_(serverLevel, worldPos, container.m_8016_(slot));
            }
        }
        // Loot is built with origin, an empty tool, the block entity and the blast's source, plus
        // the radius for decay explosions.
        if (block.state().canDropFromExplosion(m_9236_(), worldPos, explosion)) {
            LootParams.Builder loot = new LootParams.Builder(serverLevel)
                    .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(worldPos))
                    .m_287286_(LootContextParams.f_81463_, ItemStack.f_41583_)
                    .m_287289_(LootContextParams.f_81462_, blockEntity)
                    .m_287289_(LootContextParams.f_81455_, explosion.m_253049_());
            if (GameApi.blockInteraction(explosion) == Explosion.BlockInteraction.DESTROY_WITH_DECAY) {
                loot.m_287286_(LootContextParams.f_81464_, GameApi.explosionRadius(explosion));
            }
            boolean causedByPlayer = explosion.m_252906_() instanceof Player;
            block.state().m_222967_(serverLevel, worldPos, ItemStack.f_41583_, causedByPlayer);
            for (ItemStack drop : block.state().m_287290_(loot)) {
                Block.m_49840_(serverLevel, worldPos, drop);
            }
        }
        block.state().m_60734_().m_7592_(m_9236_(), worldPos, explosion);
    }

    /**
     * Builds a block entity from the stored tag for loot and spill purposes. Data that fails to
     * load gives null with a warning instead of aborting the explosion.
     */
    @Nullable
    private BlockEntity loadVirtualBlockEntity(LingzhouShipData.ShipBlock block) {
        if (block.blockEntityTag() == null) return null;
        try {
            BlockEntity blockEntity = BlockEntity.m_155241_(block.localPos(), block.state(), block.blockEntityTag());
            if (blockEntity != null) blockEntity.m_142339_(m_9236_());
            return blockEntity;
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not load virtual block entity at {} for drops", block.localPos(), exception);
            return null;
        }
    }

    /**
     * For exposed flammable hull blocks next to world blocks that count as burning, adds virtual
     * fire in the ship cell facing the burning block. If that cell is taken, the fire goes above
     * the hull block instead. All additions apply in one update.
     */
    private void igniteFromNearbyWorldFire() {
        if (collisionHull.isEmpty()) return;
        Set<BlockPos> additions = new HashSet<>();
        for (BlockPos local : collisionHull) {
            LingzhouShipData.ShipBlock block = blockMap.get(local);
            // Hull blocks only: interior blocks cannot touch world blocks.
            if (block == null || !isFlammableOnAnyFace(block, blockMap)) continue;
            BlockPos world = worldBlockPos(local);
            for (Direction worldDirection : Direction.values()) {
                BlockState external = m_9236_().m_8055_(world.m_121945_(worldDirection));
                boolean burning = external.m_60713_(Blocks.f_50083_)
                        || external.m_60713_(Blocks.f_50084_)
                        || external.m_60819_().m_205070_(FluidTags.f_13132_);
                if (!burning) continue;
                // The world direction is turned into the nearest local direction, so the fire
                // lands on the side facing the burning block.
                Vec3 localNormal = LingzhouShipData.inverseRotateYaw(new Vec3(worldDirection.m_122429_(), worldDirection.m_122430_(), worldDirection.m_122431_()), m_146908_());
                Direction localDirection = GameApi.nearest(localNormal);
                BlockPos firePos = local.m_121945_(localDirection);
                if (blockMap.containsKey(firePos)) firePos = local.m_7494_();
                // Fire is placed only where it stays in range, is empty, and has a flammable
                // neighbour.
                if (withinTierBounds(firePos) && !blockMap.containsKey(firePos) && hasFlammableNeighbor(firePos, blockMap)) {
                    additions.add(firePos.m_7949_());
                }
            }
        }
        if (additions.isEmpty()) return;
        List<LingzhouShipData.ShipBlock> changed = new ArrayList<>(blocks);
        for (BlockPos local : additions) {
            changed.add(new LingzhouShipData.ShipBlock(local, Blocks.f_50083_.m_49966_(), null));
        }
        updateBlocks(changed);
    }

    /**
     * Ages, spreads and extinguishes every virtual fire block in one pass over a working copy of
     * the map. Removals then go through the connection updater, and new fires are added only where
     * they are still valid.
     */
    private void tickVirtualFire() {
        // A linked copy keeps the original order while fire changes are staged without touching
        // blockMap.
        Map<BlockPos, LingzhouShipData.ShipBlock> working = new LinkedHashMap<>(blockMap);
        List<BlockPos> fires = new ArrayList<>();
        for (LingzhouShipData.ShipBlock block : blocks) {
            if (block.state().m_60713_(Blocks.f_50083_)) fires.add(block.localPos());
        }
        if (fires.isEmpty()) return;
        Set<BlockPos> remove = new HashSet<>();
        Set<BlockPos> additions = new HashSet<>();
        boolean changedState = false;
        for (BlockPos firePos : fires) {
            LingzhouShipData.ShipBlock fire = working.get(firePos);
            // Skips fire that was already replaced earlier in this pass.
            if (fire == null || !fire.state().m_60713_(Blocks.f_50083_)) continue;
            BlockPos fireWorld = worldBlockPos(firePos);
            int age = fire.state().m_61138_(FireBlock.f_53408_) ? fire.state().m_61143_(FireBlock.f_53408_) : 0;
            // Rain on the cell or any horizontal neighbour puts fire out with a chance of 0.2 plus
            // 0.03 per age; age 10 gives 0.5.
            if (isNearRain(fireWorld) && f_19796_.m_188501_() < 0.2F + age * 0.03F) {
                remove.add(firePos);
                continue;
            }
            boolean hasFuel = hasFlammableNeighbor(firePos, working);
            boolean permanentSource = isFireSourceBelow(firePos, working);
            // Fire without fuel or a source dies when it has no sturdy floor, or once it is older
            // than 3.
            if (!hasFuel && !permanentSource && (!hasSturdySupport(firePos, working) || age > 3)) {
                remove.add(firePos);
                continue;
            }
            // Age grows by 0 or 1 per pass, up to 15.
            int newAge = Math.min(15, age + f_19796_.m_188503_(3) / 2);
            if (newAge != age) {
                working.put(firePos, new LingzhouShipData.ShipBlock(firePos, virtualFireState(firePos, newAge, working), null));
                changedState = true;
            }
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = firePos.m_121945_(direction);
                LingzhouShipData.ShipBlock neighbor = working.get(neighborPos);
                if (neighbor == null || neighbor.state().m_60713_(Blocks.f_50083_)) continue;
                int flammability = virtualFlammability(neighbor, direction.m_122424_());
                if (flammability <= 0) continue;
                // A neighbour burns when the draw below 250 (axes where m_122478_ holds) or below
                // 300 (the others) is under its flammability. Flammability 60 on the first kind
                // gives about 24 percent.
                int denominator = direction.m_122434_().m_122478_() ? 250 : 300;
                if (f_19796_.m_188503_(denominator) < flammability) {
                    neighbor.state().onCaughtFire(m_9236_(), worldBlockPos(neighborPos), direction.m_122424_(), null);
                    // A burning neighbour usually just disappears. With a chance that falls as the
                    // fire ages, and no rain at its cell, it becomes fire instead.
                    if (f_19796_.m_188503_(newAge + 10) < 5 && !m_9236_().m_46758_(worldBlockPos(neighborPos))) {
                        int replacementAge = Math.min(15, newAge + f_19796_.m_188503_(5) / 4);
                        working.put(neighborPos, new LingzhouShipData.ShipBlock(neighborPos, virtualFireState(neighborPos, replacementAge, working), null));
                        changedState = true;
                    } else {
                        remove.add(neighborPos);
                    }
                }
            }
            // Candidate cells for new fire fill a 3 by 6 by 3 region reaching 4 cells above,
            // excluding the fire itself and any cell that is taken, being removed, or has no
            // flammable neighbour.
            for (int x = -1; x <= 1; x++) for (int y = -1; y <= 4; y++) for (int z = -1; z <= 1; z++) {
                if (x == 0 && y == 0 && z == 0) continue;
                BlockPos candidate = firePos.m_7918_(x, y, z);
                if (!withinTierBounds(candidate) || working.containsKey(candidate) || remove.contains(candidate) || !hasFlammableNeighbor(candidate, working)) continue;
                int spread = maximumFireSpreadSpeed(candidate, working);
                // With spread speed 5, difficulty id 2 and age 0, encouragement is (5 + 40 + 14) /
                // 30 = 1.
                int encouragement = (spread + 40 + m_9236_().m_46791_().m_19028_() * 7) / (newAge + 30);
                // Cells more than one above are harder to reach: y = 2 draws below 200 and y = 4
                // below 400, against 100 otherwise.
                int denominator = y > 1 ? 100 + (y - 1) * 100 : 100;
                if (encouragement > 0 && f_19796_.m_188503_(denominator) <= encouragement && !isNearRain(worldBlockPos(candidate))) {
                    additions.add(candidate.m_7949_());
                }
            }
            // Fully aged fire without fuel or a source dies one pass in four on average.
            if (newAge >= 15 && !permanentSource && f_19796_.m_188503_(4) == 0 && !hasFuel) {
                remove.add(firePos);
            }
        }
        // Nothing changed, so no structural update and no sound.
        if (remove.isEmpty() && additions.isEmpty() && !changedState) return;
        List<LingzhouShipData.ShipBlock> changed = List.copyOf(working.values());
        for (BlockPos local : remove) changed = LingzhouVirtualBlockConnections.removeAndUpdate(m_9236_(), changed, local);
        // New fires are checked against the map after removals, so they never land in a cell that
        // was just cleared or on fuel that is now gone.
        Map<BlockPos, LingzhouShipData.ShipBlock> remaining = LingzhouShipData.byPosition(changed);
        List<LingzhouShipData.ShipBlock> withFire = new ArrayList<>(changed);
        for (BlockPos local : additions) {
            if (!remaining.containsKey(local) && hasFlammableNeighbor(local, remaining)) {
                withFire.add(new LingzhouShipData.ShipBlock(local, virtualFireState(local, 0, remaining), null));
            }
        }
        updateBlocks(withFire);
        // Crackle roughly one pass in three, at the first fire that existed at the start of the
        // pass.
        if (!blocks.isEmpty() && f_19796_.m_188503_(3) == 0) {
            BlockPos soundPos = worldBlockPos(GameApi.getFirst(fires));
            m_9236_().m_5594_(null, soundPos, SoundEvents.f_11936_, SoundSource.BLOCKS, 0.8F, 0.9F + f_19796_.m_188501_() * 0.2F);
        }
    }

    /**
     * Every fire block hurts entities inside a 0.9 by 1.0 by 0.9 box at its world centre, except
     * those where m_5825_ holds.
     */
    private void burnEntitiesTouchingVirtualFire() {
        for (LingzhouShipData.ShipBlock block : blocks) {
            if (!block.state().m_60713_(Blocks.f_50083_)) continue;
            Vec3 center = localToWorldPoint(new Vec3(block.localPos().m_123341_(), block.localPos().m_123342_() + 0.5, block.localPos().m_123343_()));
            AABB fireBox = AABB.m_165882_(center, 0.9, 1.0, 0.9);
            for (Entity entity : m_9236_().m_6249_(this, fireBox, candidate -> !candidate.m_5825_())) {
                int oldTicks = entity.m_20094_();
                // Five more fire ticks per pass. An entity whose count crosses from negative to
                // zero or above is also set alight for 8 seconds.
                entity.m_7311_(oldTicks + 5);
                if (oldTicks < 0 && entity.m_20094_() >= 0) GameApi.igniteForSeconds(entity, 8.0F);
                entity.m_6469_(m_9236_().m_269111_().m_269387_(), 1.0F);
            }
        }
    }

    /**
     * Rain counts when it falls on the cell or on any of its four horizontal neighbours.
     */
    private boolean isNearRain(BlockPos worldPos) {
        return m_9236_().m_46758_(worldPos) || m_9236_().m_46758_(worldPos.m_122024_())
                || m_9236_().m_46758_(worldPos.m_122029_()) || m_9236_().m_46758_(worldPos.m_122012_())
                || m_9236_().m_46758_(worldPos.m_122019_());
    }

    /**
     * The face passed to the neighbour is the one facing back toward this cell.
     */
    private boolean hasFlammableNeighbor(BlockPos firePos, Map<BlockPos, LingzhouShipData.ShipBlock> map) {
        for (Direction direction : Direction.values()) {
            LingzhouShipData.ShipBlock neighbor = map.get(firePos.m_121945_(direction));
            if (neighbor != null && virtualFlammability(neighbor, direction.m_122424_()) > 0) return true;
        }
        return false;
    }

    /**
     * True when the block is flammable through any of its six faces.
     */
    private boolean isFlammableOnAnyFace(LingzhouShipData.ShipBlock block, Map<BlockPos, LingzhouShipData.ShipBlock> ignored) {
        for (Direction direction : Direction.values()) {
            if (virtualFlammability(block, direction) > 0) return true;
        }
        return false;
    }

    /**
     * Flammability queries that throw count as 0, so a failing block cannot stop the fire pass.
     */
    private int virtualFlammability(LingzhouShipData.ShipBlock block, Direction face) {
        try {
            return block.state().getFlammability(m_9236_(), worldBlockPos(block.localPos()), face);
        } catch (RuntimeException exception) {
            return 0;
        }
    }

    /**
     * Highest spread speed among the six neighbours, each asked for its face toward the air cell.
     * Failing queries are skipped.
     */
    private int maximumFireSpreadSpeed(BlockPos air, Map<BlockPos, LingzhouShipData.ShipBlock> map) {
        int maximum = 0;
        for (Direction direction : Direction.values()) {
            LingzhouShipData.ShipBlock neighbor = map.get(air.m_121945_(direction));
            if (neighbor == null) continue;
            try {
                maximum = Math.max(maximum, neighbor.state().getFireSpreadSpeed(m_9236_(), worldBlockPos(neighbor.localPos()), direction.m_122424_()));
            } catch (RuntimeException ignored) {
            }
        }
        return maximum;
    }

    /**
     * A block below that counts as a fire source, checked through its top face, keeps the fire
     * burning forever. Failing queries count as no source.
     */
    private boolean isFireSourceBelow(BlockPos firePos, Map<BlockPos, LingzhouShipData.ShipBlock> map) {
        LingzhouShipData.ShipBlock below = map.get(firePos.m_7495_());
        if (below == null) return false;
        try {
            return below.state().isFireSource(m_9236_(), worldBlockPos(below.localPos()), Direction.UP);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * A sturdy top face below lets fire survive without fuel, for a limited age.
     */
    private boolean hasSturdySupport(BlockPos firePos, Map<BlockPos, LingzhouShipData.ShipBlock> map) {
        LingzhouShipData.ShipBlock below = map.get(firePos.m_7495_());
        return below != null && below.state().m_60783_(m_9236_(), worldBlockPos(below.localPos()), Direction.UP);
    }

    /**
     * Fire may be placed when fuel, a sturdy floor or a source can hold it.
     */
    private boolean canVirtualFireSurvive(BlockPos firePos, Map<BlockPos, LingzhouShipData.ShipBlock> map) {
        return hasFlammableNeighbor(firePos, map) || hasSturdySupport(firePos, map) || isFireSourceBelow(firePos, map);
    }

    /**
     * Fire sitting on a sturdy floor or source uses the plain state with only its age set. Fire
     * hanging without a floor gets one side flag per flammable neighbour and for the block above,
     * each checked through the face toward the fire.
     */
    private BlockState virtualFireState(BlockPos firePos, int age, Map<BlockPos, LingzhouShipData.ShipBlock> map) {
        BlockState state = Blocks.f_50083_.m_49966_()
                .m_61124_(FireBlock.f_53408_, Mth.m_14045_(age, 0, 15));
        if (hasSturdySupport(firePos, map) || isFireSourceBelow(firePos, map)) return state;
        return state.m_61124_(FireBlock.f_53409_, isFlammableAt(firePos.m_122012_(), Direction.SOUTH, map))
                .m_61124_(FireBlock.f_53410_, isFlammableAt(firePos.m_122029_(), Direction.WEST, map))
                .m_61124_(FireBlock.f_53411_, isFlammableAt(firePos.m_122019_(), Direction.NORTH, map))
                .m_61124_(FireBlock.f_53412_, isFlammableAt(firePos.m_122024_(), Direction.EAST, map))
                .m_61124_(FireBlock.f_53413_, isFlammableAt(firePos.m_7494_(), Direction.DOWN, map));
    }

    private boolean isFlammableAt(BlockPos local, Direction face, Map<BlockPos, LingzhouShipData.ShipBlock> map) {
        LingzhouShipData.ShipBlock block = map.get(local);
        return block != null && virtualFlammability(block, face) > 0;
    }

    /**
     * Reaches 2 blocks past the player's block interaction range, presumably to cover parts of a
     * rotated hull the player can see.
     */
    private RayHit trace(Player player) {
        Vec3 start = player.m_146892_();
        double reach = GameApi.blockInteractionRange(player) + 2.0;
        Vec3 end = start.m_82549_(player.m_20154_().m_82490_(reach));
        return traceVirtual(start, end);
    }

    /**
     * Stops at any block, colliding or not. traceProjectile ignores blocks without a collision
     * shape.
     */
    public RayHit traceVirtual(Vec3 start, Vec3 end) {
        return traceVirtual(start, end, false);
    }

    public RayHit traceProjectile(Vec3 start, Vec3 end) {
        return traceVirtual(start, end, true);
    }

    // Steps along the ray in small increments and maps each point into the ship's local grid.
    private RayHit traceVirtual(Vec3 start, Vec3 end, boolean collisionOnly) {
        // A zero-length ray hits nothing.
        Vec3 ray = end.m_82546_(start);
        double reach = ray.m_82553_();
        if (reach < 1.0E-6) {
            return null;
        }
        BlockPos previous = null;
        // Samples every 0.08 blocks, both ends included: a 6 block ray is checked at 76 points.
        int steps = Math.max(1, (int) Math.ceil(reach / 0.08));
        for (int step = 0; step <= steps; step++) {
            Vec3 point = start.m_82549_(ray.m_82490_((double) step / steps));
            Vec3 localPoint = LingzhouShipData.inverseRotateYaw(point.m_82546_(m_20182_()), m_146908_());
            // Cells centre on integer x/z; local point (1.6, 2.3, -0.4) lies in cell (2, 2, 0).
            BlockPos local = BlockPos.m_274561_(localPoint.f_82479_ + 0.5, localPoint.f_82480_, localPoint.f_82481_ + 0.5);
            LingzhouShipData.ShipBlock block = blockMap.get(local);
            if (block != null && (!collisionOnly || !block.state().m_60812_(m_9236_(), BlockPos.f_121853_).m_83281_())) {
                return new RayHit(local, previous, point);
            }
            // The last empty cell seen before a hit becomes previousAir, which placement and
            // ignition use as the target.
            previous = local;
        }
        return null;
    }

    /**
     * Appends and rebuilds. The caller must already have checked that the cell is empty and in
     * range.
     */
    private void addVirtualBlock(BlockPos local, BlockState state, @Nullable CompoundTag tag) {
        List<LingzhouShipData.ShipBlock> changed = new ArrayList<>(blocks);
        changed.add(new LingzhouShipData.ShipBlock(local.m_7949_(), state, tag));
        updateBlocks(changed);
    }

    /**
     * Adds both halves closed and unpowered, facing the given direction, in one update so the door
     * is never split.
     */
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

    /**
     * Toggles the open property on both halves of the clicked door: the lower half and the cell
     * above, matched by block. All other blocks are copied unchanged.
     */
    private void setVirtualDoorOpen(LingzhouShipData.ShipBlock selected, boolean open) {
        BlockState selectedState = selected.state();
        DoubleBlockHalf selectedHalf = selectedState.m_61143_(DoorBlock.f_52730_);
        BlockPos lowerPos = selectedHalf == DoubleBlockHalf.LOWER ? selected.localPos() : selected.localPos().m_7495_();
        BlockPos upperPos = lowerPos.m_7494_();
        List<LingzhouShipData.ShipBlock> changed = new ArrayList<>(blocks.size());
        for (LingzhouShipData.ShipBlock block : blocks) {
            boolean sameDoorHalf = block.state().m_60734_() == selectedState.m_60734_()
                    && (block.localPos().equals(lowerPos) || block.localPos().equals(upperPos));
            BlockState state = sameDoorHalf ? block.state().m_61124_(DoorBlock.f_52727_, open) : block.state();
            changed.add(new LingzhouShipData.ShipBlock(block.localPos(), state, block.blockEntityTag()));
        }
        updateBlocks(changed);
    }

    /**
     * Swaps the state at one cell, taking a copy of any tag. With synchronize false, only the
     * local fields are updated: no core save, no detachment check, no resync and no rebuild.
     */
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

    /**
     * Opens an editable view of a block's stored inventory as a generic chest-style menu. Contents
     * are copied into a shared SimpleContainer for that cell, written back through the save
     * callback, and slots beyond the real size are emptied to the player on close.
     */
    private boolean openVirtualContainer(ServerPlayer player, LingzhouShipData.ShipBlock block) {
        BlockEntity blockEntity = BlockEntity.m_155241_(
                block.localPos(),
                block.state(),
                block.blockEntityTag());
        // Blocks whose data is not a container, or whose size is 0 or over 54, only get a message.
        // The method still returns true, so the click is consumed.
        if (blockEntity instanceof Container source) {
            blockEntity.m_142339_(m_9236_());
            int actualSlots = source.m_6643_();
            if (actualSlots <= 0 || actualSlots > 54) {
                player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.anchor_to_use_machine"), true);
                return true;
            }
            // Rounds up to whole rows: 27 slots give 3 rows, and 5 slots give 1 row of 9, leaving
            // 4 extra slots.
            int rows = Mth.m_14045_((actualSlots + 8) / 9, 1, 6);
            // A cell that is already open reuses its container, so all viewers edit the same copy,
            // which is filled only the first time.
            SimpleContainer shared = openVirtualContainers.get(block.localPos());
            SimpleContainer virtual = shared != null ? shared : new SimpleContainer(rows * 9);
            for (int slot = 0; shared == null && slot < actualSlots; slot++) {
                virtual.m_6836_(slot, source.m_8020_(slot).m_41777_());
            }
            Component title = blockEntity instanceof MenuProvider provider
                    ? provider.m_5446_()
                    : Component.m_237115_("container." + "generic_9x" + rows);
            // Registration and the viewer count happen when the menu is actually created, not when
            // it is requested.
            player.m_5893_(new SimpleMenuProvider((containerId, inventory, ignored) -> {
                openVirtualContainers.put(block.localPos(), virtual);
                virtualContainerViewers.merge(block.localPos(), 1, Integer::sum);
                return new LingzhouStorageMenu(containerId, inventory, virtual, rows,
                        () -> saveVirtualContainer(block.localPos(), virtual, actualSlots),
                        () -> closeVirtualContainer(player, block.localPos(), virtual, actualSlots));
            }, title));
            return true;
        }
        player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.anchor_to_use_machine"), true);
        return true;
    }

    /**
     * Items put in padding slots go back to the player's inventory, or are dropped when it is
     * full. The last viewer to close removes the shared container.
     */
    private void closeVirtualContainer(ServerPlayer player, BlockPos local, SimpleContainer container, int actualSlots) {
        for (int slot = actualSlots; slot < container.m_6643_(); slot++) {
            ItemStack extra = container.m_8016_(slot);
            if (!extra.m_41619_() && !player.m_150109_().m_36054_(extra)) player.m_36176_(extra, false);
        }
        if (virtualContainerViewers.merge(local, -1, Integer::sum) <= 0) {
            virtualContainerViewers.remove(local);
            openVirtualContainers.remove(local);
        }
    }

    /**
     * Writes the real slots back into the block's tag and removes the loot-table keys, so the
     * saved items are the only contents. The replacement skips the full update path.
     */
    private void saveVirtualContainer(BlockPos local, SimpleContainer container, int actualSlots) {
        if (m_9236_().f_46443_ || m_213877_()) {
            return;
        }
        LingzhouShipData.ShipBlock block = blockMap.get(local);
        if (block == null || block.blockEntityTag() == null) {
            return;
        }
        CompoundTag tag = block.blockEntityTag().m_6426_();
        tag.m_128473_("LootTable");
        tag.m_128473_("LootTableSeed");
        tag.m_128473_("Items");
        NonNullList<ItemStack> items = NonNullList.m_122780_(actualSlots, ItemStack.f_41583_);
        for (int slot = 0; slot < actualSlots; slot++) {
            items.set(slot, container.m_8020_(slot).m_41777_());
        }
        ContainerHelper.m_18973_(tag, items);
        replaceVirtualBlock(local, block.state(), tag, false);
    }

    /**
     * The connection updater removes the block and refreshes neighbours before the structural
     * update.
     */
    private void removeVirtualBlock(BlockPos local) {
        List<LingzhouShipData.ShipBlock> changed = LingzhouVirtualBlockConnections.removeAndUpdate(m_9236_(), blocks, local);
        updateBlocks(changed);
    }

    /**
     * Single path for structural edits: persist runtime into the core tag, split off disconnected
     * parts on the server for non-debris ships, store and encode the list, push it to clients,
     * then rebuild derived state.
     */
    private void updateBlocks(List<LingzhouShipData.ShipBlock> changed) {
        saveRuntimeToCore(false);
        // Debris ships have no core to measure connectivity from, so they never split further.
        if (!m_9236_().f_46443_ && !detachedDebris) {
            changed = detachDisconnectedSections(changed);
        }
        blocks = List.copyOf(changed);
        structure = LingzhouShipData.encode(tier, blocks);
        // The synced data gets its own copy of the tag.
        f_19804_.m_135381_(DATA_STRUCTURE, structure.m_6426_());
        rebuildStructure();
    }

    // Splits off every block group no longer connected to the core as a separate debris entity.
    private List<LingzhouShipData.ShipBlock> detachDisconnectedSections(List<LingzhouShipData.ShipBlock> changed) {
        // Nothing to split on clients or for an empty list. A list without a core is returned as
        // is.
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
            return changed;
        }

        // Connection is by face only. Blocks touching only at an edge or corner are separate
        // groups.
        Set<BlockPos> connected = collectComponent(core, map, new HashSet<>());
        // Everything is connected, so nothing needs to split.
        if (connected.size() == changed.size()) {
            return changed;
        }
        Set<BlockPos> remaining = new HashSet<>(map.keySet());
        remaining.removeAll(connected);
        Set<BlockPos> successfullyDetached = new HashSet<>();
        // Each remaining group is found by a flood fill and spawned as its own debris entity.
        // Groups whose spawn fails stay in this ship.
        while (!remaining.isEmpty()) {
            BlockPos start = remaining.iterator().next();
            Set<BlockPos> componentPositions = collectComponent(start, map, new HashSet<>());
            remaining.removeAll(componentPositions);
            List<LingzhouShipData.ShipBlock> component = new ArrayList<>();
            for (BlockPos pos : componentPositions) {
                component.add(map.get(pos));
            }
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
     * Breadth-first flood fill over the six face neighbours present in the map. The visited set
     * passed in is filled and returned.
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

    /**
     * Creates a coreless ship from one group. Positions are re-based so the group's first block is
     * the new origin, and the entity is placed where that block was, with the same yaw and motion.
     */
    private boolean spawnDetachedSection(ServerLevel serverLevel, List<LingzhouShipData.ShipBlock> component) {
        if (component.isEmpty()) {
            return true;
        }
        LingzhouShipEntity debris = ModEntities.LINGZHOU_SHIP.get().m_20615_(serverLevel);
        if (debris == null) {
            return false;
        }
        // A group with blocks (2,0,-1) and (3,0,-1) becomes (0,0,0) and (1,0,0), placed at the
        // parent origin plus the rotated (2,0,-1).
        BlockPos anchor = GameApi.getFirst(component).localPos();
        List<LingzhouShipData.ShipBlock> rebased = new ArrayList<>(component.size());
        for (LingzhouShipData.ShipBlock block : component) {
            rebased.add(new LingzhouShipData.ShipBlock(
                    block.localPos().m_121996_(anchor),
                    block.state(),
                    block.blockEntityTag() == null ? null : block.blockEntityTag().m_6426_()));
        }
        // setStructure already switches to debris mode, since the group has no core. The flags are
        // then set directly as well.
        debris.setStructure(LingzhouShipData.encode(tier, rebased));
        debris.detachedDebris = true;
        debris.coreActive = false;
        debris.movementMode = 5;
        debris.m_146922_(m_146908_());
        Vec3 anchorOffset = LingzhouShipData.rotateYaw(
                new Vec3(anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_()), m_146908_());
        debris.m_146884_(m_20182_().m_82549_(anchorOffset));
        debris.m_20256_(m_20184_());
        // The result of adding the entity decides whether the parent drops these blocks.
        return serverLevel.m_7967_(debris);
    }

    // Places the section's blocks back into the world, or drops them as items when no free spot is found.
    private void settleDetachedSection() {
        // Rounds the yaw to quarter turns: 100 degrees rounds to 1 (CLOCKWISE_90), and -90 gives
        // -1, which floorMod turns into 3 (COUNTERCLOCKWISE_90).
        if (!(m_9236_() instanceof ServerLevel serverLevel) || blocks.isEmpty()) {
            return;
        }

        int turns = Math.floorMod(Math.round(m_146908_() / 90.0F), 4);
        Rotation rotation = switch (turns) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
        // Tries the nearest grid origin and then up to 16 cells higher, taking the first where
        // every target cell passes the checks in canSettleAt.
        BlockPos base = nearestGridOrigin(m_20182_());
        BlockPos origin = null;
        for (int lift = 0; lift <= 16; lift++) {
            BlockPos candidate = base.m_6630_(lift);
            if (canSettleAt(serverLevel, candidate, turns)) {
                origin = candidate;
                break;
            }
        }
        // No spot found: each block becomes its plain item where possible, and the debris is
        // removed.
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

        // Same three passes as anchor: set every state with flags 50, restore block entity data
        // with the new coordinates, then notify neighbours once everything is in place.
        int flags = 50;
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
            tag.m_128405_("x", target.m_123341_());
            tag.m_128405_("y", target.m_123342_());
            tag.m_128405_("z", target.m_123343_());
            blockEntity.m_142466_(tag);
            blockEntity.m_6596_();
            serverLevel.m_7260_(target, blockEntity.m_58900_(), blockEntity.m_58900_(), 2);
        }
        for (LingzhouShipData.ShipBlock block : blocks) {
            BlockPos target = origin.m_121955_(rotateLocal(block.localPos(), turns));
            serverLevel.m_46672_(target, serverLevel.m_8055_(target).m_60734_());
        }
        m_146870_();
    }

    /**
     * Every rotated target must pass the level's bounds check, and its current state must pass
     * m_247087_.
     */
    private boolean canSettleAt(ServerLevel serverLevel, BlockPos origin, int turns) {
        for (LingzhouShipData.ShipBlock block : blocks) {
            BlockPos target = origin.m_121955_(rotateLocal(block.localPos(), turns));
            if (!serverLevel.m_6857_().m_61937_(target) || !serverLevel.m_8055_(target).m_247087_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Packs the ship into an item that carries its full structure, including the core's runtime
     * state through structureCopy. Passengers are released first; the item goes to the player or
     * is dropped when the inventory is full.
     */
    public void minimize(ServerPlayer player) {
        if (!m_6542_(player) || !canManage(player)) {
            return;
        }
        releasePassengers();
        clearAutopilot();
        // The route is cleared before structureCopy so the packed core data does not remember it.
        ItemStack item = LingzhouShipData.createShipItem(structureCopy());
        if (!player.m_150109_().m_36054_(item)) {
            player.m_36176_(item, false);
        }
        player.m_6915_();
        m_146870_();
        player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.minimized"), true);
    }
    /**
     * Turns a stopped, powered ship into real blocks at the nearest grid origin, rotated to the
     * nearest quarter turn. Every target cell must be free. Entities on deck are moved into the
     * snapped pose first, passengers are released, then the blocks are written and the entity is
     * removed.
     */
    public void anchor(ServerPlayer player) {
        if (!(m_9236_() instanceof ServerLevel level) || !m_6542_(player) || !canManage(player)) return;
        if (!coreActive) return;
        // Squared speed above 0.0025 (0.05 blocks per tick) means the ship is still moving.
        if (m_20184_().m_82556_() > 0.0025D) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.stop_before_anchor"), true);
            return;
        }
        int turns = Math.floorMod(Math.round(m_146908_() / 90.0F), 4);
        float yaw = turns * 90.0F;
        Rotation rotation = switch (turns) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
        BlockPos origin = nearestGridOrigin(m_20182_());
        for (LingzhouShipData.ShipBlock shipBlock : blocks) {
            BlockPos target = origin.m_121955_(rotateLocal(shipBlock.localPos(), turns));
            if (!level.m_6857_().m_61937_(target) || !level.m_8055_(target).m_247087_()) {
                player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.anchor_blocked"), true);
                return;
            }
        }

        clearAutopilot();
        // The core tag is marked as anchored before its data is copied into the placed block.
        saveRuntimeToCore(true);
        Vec3 oldPos = m_20182_();
        float oldYaw = m_146908_();
        Vec3 newPos = new Vec3(origin.m_123341_() + 0.5D, origin.m_123342_(), origin.m_123343_() + 0.5D);
        m_146884_(newPos);
        m_146922_(yaw);
        m_20256_(Vec3.f_82478_);
        // Deck entities are moved into the snapped pose so they end up standing on the placed
        // blocks.
        carryDeckEntities(oldPos, oldYaw, newPos, yaw);
        releasePassengers();

        // Update clients, keep known shapes, suppress drops.
        int flags = 50;
        // Flags 50 for every state first, so partial structures do not trigger updates while the
        // blocks are still being written.
        for (LingzhouShipData.ShipBlock block : blocks) {
            BlockPos target = origin.m_121955_(rotateLocal(block.localPos(), turns));
            level.m_7731_(target, block.state().m_60717_(rotation), flags);
        }
        // Block entity data is loaded after all states exist, with its coordinates rewritten to
        // the target cell, then marked changed and sent as a block update.
        for (LingzhouShipData.ShipBlock block : blocks) {
            if (block.blockEntityTag() == null) continue;
            BlockPos target = origin.m_121955_(rotateLocal(block.localPos(), turns));
            BlockEntity blockEntity = level.m_7702_(target);
            if (blockEntity == null) continue;
            CompoundTag tag = block.blockEntityTag().m_6426_();
            tag.m_128405_("x", target.m_123341_());
            tag.m_128405_("y", target.m_123342_());
            tag.m_128405_("z", target.m_123343_());
            blockEntity.m_142466_(tag);
            blockEntity.m_6596_();
            level.m_7260_(target, blockEntity.m_58900_(), blockEntity.m_58900_(), 2);
        }
        // A final pass notifies neighbours of each placed block's new state.
        for (LingzhouShipData.ShipBlock block : blocks) {
            BlockPos target = origin.m_121955_(rotateLocal(block.localPos(), turns));
            level.m_46672_(target, level.m_8055_(target).m_60734_());
        }
        player.m_6915_();
        m_146870_();
        player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.anchored"), true);
    }

    /**
     * x and z are floored because blocks centre on the origin's integer x/z. y is rounded to the
     * nearest whole number. (10.7, 64.6, -3.2) gives (10, 65, -4).
     */
    private static BlockPos nearestGridOrigin(Vec3 position) {
        return new BlockPos(Mth.m_14107_(position.f_82479_), Mth.m_14107_(position.f_82480_ + 0.5D), Mth.m_14107_(position.f_82481_));
    }

    /**
     * Rotates a local cell around the origin in steps of 90 degrees: one step maps (2,0,1) to
     * (-1,0,2), two steps to (-2,0,-1).
     */
    private static BlockPos rotateLocal(BlockPos pos, int quarterTurns) {
        return switch (quarterTurns) {
            case 1 -> new BlockPos(-pos.m_123343_(), pos.m_123342_(), pos.m_123341_());
            case 2 -> new BlockPos(-pos.m_123341_(), pos.m_123342_(), -pos.m_123343_());
            case 3 -> new BlockPos(pos.m_123343_(), pos.m_123342_(), -pos.m_123341_());
            default -> pos;
        };
    }

    /**
     * Lets every player passenger dismount, tells them they are no longer piloting, drops all
     * passengers, then puts the players at the helm exit point with the ship's current motion.
     */
    private void releasePassengers() {
        List<Entity> passengers = List.copyOf(m_20197_());
        Vec3 exit = helmExitPosition();
        Vec3 velocity = m_20184_();
        for (Entity passenger : passengers) {
            if (passenger instanceof Player pilot) {
                LingzhouEvents.allowDismount(pilot);
                if (pilot instanceof ServerPlayer serverPilot) {
                    PacketDistributor.sendToPlayer(serverPilot,
                            new LingzhouPayloads.ClientboundPilotState(m_19879_(), false));
                }
            }
        }
        // Pilot and input are cleared before the dismount, so no input from the leaving pilot
        // remains.
        activePilot = null;
        clearInput();
        m_20153_();
        for (Entity passenger : passengers) {
            if (passenger instanceof Player) {
                passenger.m_6034_(exit.f_82479_, exit.f_82480_, exit.f_82481_);
                passenger.m_20256_(velocity);
            }
        }
    }

    private static String formatVector(Vec3 vector) {
        return String.format(Locale.ROOT, "(%.3f, %.3f, %.3f)", vector.f_82479_, vector.f_82480_, vector.f_82481_);
    }

    /**
     * Tests every colliding block, not the sampled hull, at the given pose. A single block in the
     * way is enough to fail.
     */
    public boolean canOccupy(Vec3 position, float yaw) {
        double radius = rotatedBlockFootprint(yaw);
        for (LingzhouShipData.ShipBlock block : blocks) {
            if (block.state().m_60812_(m_9236_(), BlockPos.f_121853_).m_83281_()) continue;
            Vec3 center = localBlockCenter(block.localPos(), yaw).m_82549_(position);
            AABB probe = AABB.m_165882_(center, radius, 0.92D, radius);
            if (m_9236_().m_186434_(this, probe).iterator().hasNext()) return false;
        }
        return true;
    }

    /** Side length of an axis-aligned box enclosing a unit block rotated by the yaw, plus a small margin. */
    private static double rotatedBlockFootprint(float yaw) {
        // At 0 degrees the side is 1.002; at 45 degrees it is about 1.416.
        double radians = Math.toRadians(yaw);
        return Math.abs(Math.cos(radians)) + Math.abs(Math.sin(radians)) + 0.002D;
    }

    /**
     * Local cell to the block's centre in world orientation, still relative to the ship origin.
     */
    private Vec3 localBlockCenter(BlockPos local, float yaw) {
        return LingzhouShipData.rotateYaw(new Vec3(local.m_123341_(), local.m_123342_() + 0.5D, local.m_123343_()), yaw);
    }

    /**
     * Entity box that covers the hull at any yaw: the farthest horizontal edge times the square
     * root of 2. An edge 4.5 blocks out gives about 6.36 each way.
     */
    protected AABB m_142242_() {
        if (blocks == null || blocks.isEmpty()) return AABB.m_165882_(m_20182_(), 1.0D, 1.0D, 1.0D);
        double horizontal = Math.max(
                Math.max(Math.abs(minX - 0.5D), Math.abs(maxX + 0.5D)),
                Math.max(Math.abs(minZ - 0.5D), Math.abs(maxZ + 0.5D)));
        horizontal *= Math.sqrt(2.0D);
        return new AABB(
                m_20185_() - horizontal,
                m_20186_() + minY,
                m_20189_() - horizontal,
                m_20185_() + horizontal,
                m_20186_() + maxY + 1.0D,
                m_20189_() + horizontal);
    }

    /**
     * Render culling uses the entity box grown by 2 blocks.
     */
    @Override
    public AABB m_6921_() {
        return m_142242_().m_82400_(2.0D);
    }

    /**
     * Reports the wider horizontal extent and the height, at least 1, once blocks exist.
     */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        if (blocks == null || blocks.isEmpty()) return super.m_6972_(pose);
        float size = Math.max(maxX - minX + 1, maxZ - minZ + 1);
        return EntityDimensions.m_20395_(size, Math.max(1, maxY - minY + 1));
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_5829_() { return false; }

    /**
     * Accepts one passenger, and only a player.
     */
    @Override protected boolean m_7310_(Entity passenger) { return m_20197_().isEmpty() && passenger instanceof Player; }

    /**
     * The first passenger controls the ship when it is a living entity.
     */
    @Nullable
    @Override
    public LivingEntity m_6688_() { return m_146895_() instanceof LivingEntity living ? living : null; }
    @Override public boolean m_6109_() { return false; }

    /**
     * Riders are placed at the pilot standing spot next to the helm, in world coordinates.
     */
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return helmRidingPositionAt(m_20182_(), m_146908_());
    }

    /**
     * Places the rider at the helm standing spot. On clients it also rewrites the rider's two sets
     * of previous coordinates from the ship's previous pose, so interpolation follows the ship.
     */
    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction callback) {
        Vec3 driverAttachmentOffset = new Vec3(0.0D, -passenger.m_6049_(), 0.0D);
        Vec3 transformedPosition = helmRidingPositionAt(m_20182_(), m_146908_()).m_82546_(driverAttachmentOffset);
        callback.m_20372_(passenger, transformedPosition.f_82479_, transformedPosition.f_82480_, transformedPosition.f_82481_);
        if (!m_9236_().f_46443_) return;
        Vec3 previousPosition = helmRidingPositionAt(new Vec3(f_19790_, f_19791_, f_19792_), f_19859_)
                .m_82546_(driverAttachmentOffset);
        passenger.f_19790_ = previousPosition.f_82479_;
        passenger.f_19791_ = previousPosition.f_82480_;
        passenger.f_19792_ = previousPosition.f_82481_;
        passenger.f_19854_ = previousPosition.f_82479_;
        passenger.f_19855_ = previousPosition.f_82480_;
        passenger.f_19856_ = previousPosition.f_82481_;
    }

    public Vec3 helmExitPosition() {
        return helmRidingPositionAt(m_20182_(), m_146908_());
    }

    private Vec3 helmRidingPositionAt(Vec3 shipPosition, float shipYaw) {
        return shipPosition.m_82549_(LingzhouShipData.rotateYaw(pilotStandingPosition(), shipYaw));
    }

    /**
     * Looks for a clear cell with a floor next to the helm: first the four sides, starting with
     * the helm's facing (north by default), then rings at distance 2 and 3. If none is found, it
     * uses the facing side at the helm's own height.
     */
    private Vec3 pilotStandingPosition() {
        LingzhouShipData.ShipBlock helm = blockMap.get(helmLocal);
        Direction forward = helm != null && helm.state().m_61138_(BlockStateProperties.f_61374_)
                ? helm.state().m_61143_(BlockStateProperties.f_61374_)
                : Direction.NORTH;
        for (Direction side : new Direction[] {forward, forward.m_122427_(), forward.m_122428_(), forward.m_122424_()}) {
            Vec3 position = validPilotPosition(helmLocal.m_121945_(side));
            if (position != null) return position;
        }
        for (int distance = 2; distance <= 3; distance++) {
            for (int x = -distance; x <= distance; x++) {
                for (int z = -distance; z <= distance; z++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) != distance) continue;
                    Vec3 position = validPilotPosition(helmLocal.m_7918_(x, 0, z));
                    if (position != null) return position;
                }
            }
        }
        // No free cell nearby: stand next to the helm on its facing side.
        BlockPos fallback = helmLocal.m_121945_(forward);
        return new Vec3(fallback.m_123341_(), helmLocal.m_123342_(), fallback.m_123343_());
    }

    /**
     * A candidate must not be a colliding block, the cell above must be clear, and a floor must be
     * found near it. The feet go on that floor.
     */
    @Nullable
    private Vec3 validPilotPosition(BlockPos candidate) {
        LingzhouShipData.ShipBlock block = blockMap.get(candidate);
        if ((block != null && !block.state().m_60812_(m_9236_(), BlockPos.f_121853_).m_83281_())
                || hasVirtualCollision(candidate.m_7494_())) {
            return null;
        }
        // Looks up the floor with the feet at the cell's integer height, so tops from 0.36 above
        // to 0.48 below that height count.
        double floorY = supportingFloorAt(candidate.m_123341_(), candidate.m_123342_(), candidate.m_123343_());
        return Double.isFinite(floorY) ? new Vec3(candidate.m_123341_(), floorY, candidate.m_123343_()) : null;
    }

    /**
     * Cells with a block that has no collision shape do not block standing.
     */
    private boolean hasVirtualCollision(BlockPos position) {
        LingzhouShipData.ShipBlock block = blockMap.get(position);
        return block != null && !block.state().m_60812_(m_9236_(), BlockPos.f_121853_).m_83281_();
    }


    /**
     * Saves the structure, which holds the core data through structureCopy, together with the
     * runtime fields directly on the entity.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128365_("Structure", structureCopy());
        tag.m_128350_("Roll", roll);
        tag.m_128379_("CoreActive", coreActive);
        tag.m_128347_("StoredEnergy", storedEnergy);
        tag.m_128379_("PublicAccess", publicAccess);
        tag.m_128405_("ControlMode", controlMode);
        tag.m_128405_("SpeedLayer", speedLayer);
        tag.m_128379_("AutopilotActive", autopilotActive);
        tag.m_128405_("AutopilotX", autopilotTargetX);
        tag.m_128405_("AutopilotY", autopilotTargetY);
        tag.m_128405_("AutopilotZ", autopilotTargetZ);
        if (owner != null) tag.m_128362_("Owner", owner);
        if (!ownerName.isBlank()) tag.m_128359_("OwnerName", ownerName);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Rebuilding first loads runtime values from the core tag. The entity's own saved fields
        // then override them when present.
        setStructure(tag.m_128469_("Structure"));
        roll = previousRoll = tag.m_128457_("Roll");
        if (tag.m_128441_("CoreActive")) coreActive = tag.m_128471_("CoreActive");
        // Energy is clamped to the tier capacity; controlMode and speedLayer are clamped to their
        // valid ranges.
        if (tag.m_128441_("StoredEnergy")) storedEnergy = Math.max(0.0D, Math.min(tier.energyCapacity(), tag.m_128459_("StoredEnergy")));
        publicAccess = tag.m_128471_("PublicAccess");
        if (tag.m_128441_("ControlMode")) controlMode = Mth.m_14045_(tag.m_128451_("ControlMode"), 0, 2);
        if (tag.m_128441_("SpeedLayer")) speedLayer = Mth.m_14045_(tag.m_128451_("SpeedLayer"), 1, 40);
        // An autopilot is restored only when the core is on. Counters and avoidance always start
        // fresh.
        autopilotActive = coreActive && tag.m_128471_("AutopilotActive");
        autopilotTargetX = tag.m_128451_("AutopilotX");
        autopilotTargetY = tag.m_128451_("AutopilotY");
        autopilotTargetZ = tag.m_128451_("AutopilotZ");
        autopilotBlockedTicks = 0;
        resetAutopilotAvoidance();
        if (tag.m_128403_("Owner")) owner = tag.m_128342_("Owner");
        ownerName = tag.m_128461_("OwnerName");
    }

    @Override public Component m_5446_() { return Component.m_237115_("container.immortal_cultivation_mod.lingzhou_core"); }
    /**
     * Opens the core menu backed by this entity's own five slots.
     */
    @Nullable @Override public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) { return new LingzhouCoreMenu(id, inventory, this); }
    @Override public int m_6643_() { return 5; }
    @Override public boolean m_7983_() { return inventory.stream().allMatch(ItemStack::m_41619_); }
    /**
     * Slots outside 0 to 4 read as empty instead of throwing.
     */
    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < inventory.size() ? inventory.get(slot) : ItemStack.f_41583_; }

    /**
     * Any removal that actually took items re-encodes and resyncs the structure.
     */
    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack stack = ContainerHelper.m_18969_(inventory, slot, amount);
        if (!stack.m_41619_()) m_6596_();
        return stack;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack stack = ContainerHelper.m_18966_(inventory, slot);
        if (!stack.m_41619_()) m_6596_();
        return stack;
    }

    /**
     * The stored stack is the one passed in, trimmed in place to 1 for zhenpan slots and 64 for
     * the fuel slot.
     */
    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot < 0 || slot >= inventory.size()) return;
        inventory.set(slot, stack);
        int max = slot == 4 ? 64 : 1;
        if (stack.m_41613_() > max) stack.m_41764_(max);
        m_6596_();
    }

    /**
     * Slot 4 takes spirit stones as defined by the item registry helper. Slots 0 to 3 take only
     * zhenpans.
     */
    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        if (slot == 4) return ModItems.isSpiritStone(stack.m_41720_());
        return slot >= 0 && slot < 4 && stack.m_150930_(ModItems.ZHENPAN.get());
    }

    /**
     * On the server, with blocks present, writes runtime into the core tag and pushes the
     * re-encoded structure to clients. It does not detach sections or rebuild.
     */
    @Override
    public void m_6596_() {
        if (m_9236_() != null && !m_9236_().f_46443_ && !blocks.isEmpty()) {
            saveRuntimeToCore(false);
            structure = LingzhouShipData.encode(tier, blocks);
            f_19804_.m_135381_(DATA_STRUCTURE, structure.m_6426_());
        }
    }

    /**
     * Valid only while the entity exists, the player is in the same level, and m_20280_ is at most
     * 4096, that is 64 blocks.
     */
    @Override public boolean m_6542_(Player player) { return !m_213877_() && player.m_9236_() == m_9236_() && player.m_20280_(this) <= 64.0D * 64.0D; }
    @Override public void m_6211_() { inventory.clear(); m_6596_(); }

    /**
     * Reads inventory and runtime from the core tag, or leaves the inventory empty without one. A
     * missing active flag means active, a missing control mode means cruise, and a missing layer
     * means 2.
     */
    private void loadRuntimeFromCore() {
        inventory.clear();
        LingzhouShipData.ShipBlock core = blockMap.get(coreLocal);
        if (core == null || core.blockEntityTag() == null) return;
        CompoundTag tag = core.blockEntityTag();
        ContainerHelper.m_18980_(tag, inventory);
        storedEnergy = Math.max(0.0D, Math.min(tier.energyCapacity(), tag.m_128459_("LingzhouEnergy")));
        coreActive = !tag.m_128441_("LingzhouCoreActive") || tag.m_128471_("LingzhouCoreActive");
        publicAccess = tag.m_128471_("LingzhouPublicAccess");
        controlMode = tag.m_128441_("LingzhouControlMode") ? Mth.m_14045_(tag.m_128451_("LingzhouControlMode"), 0, 2) : 1;
        speedLayer = tag.m_128441_("LingzhouSpeedLayer") ? Mth.m_14045_(tag.m_128451_("LingzhouSpeedLayer"), 1, 40) : 2;
        owner = tag.m_128403_("LingzhouOwner") ? tag.m_128342_("LingzhouOwner") : null;
        ownerName = tag.m_128461_("LingzhouOwnerName");
    }

    /**
     * Writes inventory, energy, flags, access, modes, owner and hull sizes into the core's tag. It
     * does nothing when the core has no tag. The anchored flag is true only when called from
     * anchor.
     */
    private void saveRuntimeToCore(boolean anchored) {
        LingzhouShipData.ShipBlock core = blockMap.get(coreLocal);
        if (core == null || core.blockEntityTag() == null) return;
        CompoundTag tag = core.blockEntityTag();
        ContainerHelper.m_18973_(tag, inventory);
        tag.m_128347_("LingzhouEnergy", storedEnergy);
        tag.m_128379_("LingzhouCoreActive", coreActive);
        tag.m_128379_("LingzhouAnchored", anchored);
        tag.m_128405_("LingzhouBlockCount", blocks.size());
        tag.m_128405_("LingzhouDetectedCount", blocks.size());
        tag.m_128379_("LingzhouPublicAccess", publicAccess);
        tag.m_128405_("LingzhouControlMode", controlMode);
        tag.m_128405_("LingzhouSpeedLayer", speedLayer);
        if (owner != null) tag.m_128362_("LingzhouOwner", owner);
        if (!ownerName.isBlank()) tag.m_128359_("LingzhouOwnerName", ownerName);
        tag.m_128405_("LingzhouHullX", hullSizeX());
        tag.m_128405_("LingzhouHullY", hullSizeY());
        tag.m_128405_("LingzhouHullZ", hullSizeZ());
    }
}
