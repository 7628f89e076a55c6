package com.example.immortal_cultivation_mod.lingzhou;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.example.immortal_cultivation_mod.network.LingzhouPayloads;
import com.example.immortal_cultivation_mod.screen.LingzhouCoreMenu;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class LingzhouShipEntity extends Entity implements Container, MenuProvider {
    private static final EntityDataAccessor<CompoundTag> DATA_STRUCTURE = SynchedEntityData.m_135353_(
            LingzhouShipEntity.class,
            EntityDataSerializers.f_135042_);

    private final NonNullList<ItemStack> inventory = NonNullList.m_122780_(
            5,
            ItemStack.f_41583_);
    @Nullable
    private UUID owner;
    private UUID activePilot;
    private boolean publicAccess;
    private int controlMode = 1;
    private int speedLayer = 2;
    private boolean autopilotActive;
    private int autopilotTargetX;
    private int autopilotTargetY;
    private int autopilotTargetZ;
    private int autopilotBlockedTicks;
    private LingzhouTier tier = LingzhouTier.LOW;
    private CompoundTag structure = new CompoundTag();

    private Map<BlockPos, LingzhouShipData.ShipBlock> blockMap = Map.of();
    private List<LingzhouShipData.ShipBlock> blocks = List.of();
    private BlockPos coreLocal = BlockPos.f_121853_;
    private BlockPos helmLocal = BlockPos.f_121853_;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    private int minZ;
    private int maxZ;

    private float roll;
    private float previousRoll;
    private boolean coreActive = true;
    private double storedEnergy;
    private String ownerName = "";
    public void anchor(ServerPlayer player) {
        if (!(m_9236_() instanceof ServerLevel level) || !m_6542_(player) || !canManage(player)) return;
        if (!coreActive) return;
        // 0.0025 is 0.05 squared, so the ship must move at most 0.05 blocks per tick.
        if (m_20184_().m_82556_() > 0.0025D) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.stop_before_anchor"), true);
            return;
        }
        // Yaw snaps to the nearest quarter turn, for example 100 becomes 1 turn (90) and -100
        // becomes 3 turns (270); floorMod keeps negative yaws in 0..3.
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
            // Every target is checked before anything is placed, so a blocked anchor leaves the
            // world and the ship untouched.
            if (!level.m_6857_().m_61937_(target) || !level.m_8055_(target).m_247087_()) {
                player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.anchor_blocked"), true);
                return;
            }
        }

        clearAutopilot();
        // The runtime state is written into the core's tag before placement so the placed core
        // block entity receives the inventory, energy and anchored flag.
        saveRuntimeToCore(true);
        Vec3 oldPos = m_20182_();
        float oldYaw = m_146908_();
        Vec3 newPos = new Vec3(origin.m_123341_() + 0.5D, origin.m_123342_(), origin.m_123343_() + 0.5D);
        m_146884_(newPos);
        m_146922_(yaw);
        m_20256_(Vec3.f_82478_);
        carryDeckEntities(oldPos, oldYaw, newPos, yaw);
        // This runs after the ship is moved and stopped, so passengers land at the new helm exit
        // with zero velocity.
        releasePassengers();

        // Update clients, keep known shapes, suppress drops.
        int flags = 50;
        for (LingzhouShipData.ShipBlock block : blocks) {
            BlockPos target = origin.m_121955_(rotateLocal(block.localPos(), turns));
            level.m_7731_(target, block.state().m_60717_(rotation), flags);
        }
        for (LingzhouShipData.ShipBlock block : blocks) {
            if (block.blockEntityTag() == null) continue;
            BlockPos target = origin.m_121955_(rotateLocal(block.localPos(), turns));
            BlockEntity blockEntity = level.m_7702_(target);
            if (blockEntity == null) continue;
            // The stored tag is copied and its x, y and z are rewritten to the target, so the
            // block entity loads at its new world position.
            CompoundTag tag = block.blockEntityTag().m_6426_();
            tag.m_128405_("x", target.m_123341_());
            tag.m_128405_("y", target.m_123342_());
            tag.m_128405_("z", target.m_123343_());
            blockEntity.m_142466_(tag);
            blockEntity.m_6596_();
            level.m_7260_(target, blockEntity.m_58900_(), blockEntity.m_58900_(), 2);
        }
        for (LingzhouShipData.ShipBlock block : blocks) {
            BlockPos target = origin.m_121955_(rotateLocal(block.localPos(), turns));
            level.m_46672_(target, level.m_8055_(target).m_60734_());
        }
        player.m_6915_();
        m_146870_();
        player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.anchored"), true);
    }

    private static BlockPos nearestGridOrigin(Vec3 position) {
        // x and z are floored to the containing block; y adds 0.5 before flooring, so 64.6 becomes
        // 65 and 64.4 stays 64.
        return new BlockPos(Mth.m_14107_(position.f_82479_), Mth.m_14107_(position.f_82480_ + 0.5D), Mth.m_14107_(position.f_82481_));
    }

    /**
     * Turns the local offset clockwise about the Y axis, matching the Rotation chosen in anchor;
     * one turn maps (x, y, z) to (-z, y, x).
     */
    private static BlockPos rotateLocal(BlockPos pos, int quarterTurns) {
        return switch (quarterTurns) {
            case 1 -> new BlockPos(-pos.m_123343_(), pos.m_123342_(), pos.m_123341_());
            case 2 -> new BlockPos(-pos.m_123341_(), pos.m_123342_(), -pos.m_123343_());
            case 3 -> new BlockPos(pos.m_123343_(), pos.m_123342_(), -pos.m_123341_());
            default -> pos;
        };
    }

    private void releasePassengers() {
        // The list is copied because ejecting passengers changes the live passenger list.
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
        activePilot = null;
        clearInput();
        m_20153_();
        // Players are placed at the helm exit after ejection, which overrides wherever ejection
        // put them.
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

    public boolean canOccupy(Vec3 position, float yaw) {
        double radius = rotatedBlockFootprint(yaw);
        for (LingzhouShipData.ShipBlock block : blocks) {
            // Blocks with an empty collision shape are skipped, so they never stop the ship.
            if (block.state().m_60812_(m_9236_(), BlockPos.f_121853_).m_83281_()) continue;
            Vec3 center = localBlockCenter(block.localPos(), yaw).m_82549_(position);
            // Each probe is slightly lower than a block, 0.92, and as wide as the rotated
            // footprint, so a ship block resting on the ground does not collide with it.
            AABB probe = AABB.m_165882_(center, radius, 0.92D, radius);
            if (m_9236_().m_186434_(this, probe).iterator().hasNext()) return false;
        }
        return true;
    }

    /** Side length of an axis-aligned box enclosing a unit block rotated by the yaw, plus a small margin. */
    private static double rotatedBlockFootprint(float yaw) {
        double radians = Math.toRadians(yaw);
        // At yaw 0 this gives 1.002 and at yaw 45 it gives about 1.416.
        return Math.abs(Math.cos(radians)) + Math.abs(Math.sin(radians)) + 0.002D;
    }

    private Vec3 localBlockCenter(BlockPos local, float yaw) {
        return LingzhouShipData.rotateYaw(new Vec3(local.m_123341_(), local.m_123342_() + 0.5D, local.m_123343_()), yaw);
    }

    protected AABB m_142242_() {
        if (blocks == null || blocks.isEmpty()) return AABB.m_165882_(m_20182_(), 1.0D, 1.0D, 1.0D);
        double horizontal = Math.max(
                Math.max(Math.abs(minX - 0.5D), Math.abs(maxX + 0.5D)),
                Math.max(Math.abs(minZ - 0.5D), Math.abs(maxZ + 0.5D)));
        // Multiplying by sqrt(2) lets the box hold the hull at any yaw; for minX -3 and maxX 2 the
        // extent is 3.5, which becomes about 4.95.
        horizontal *= Math.sqrt(2.0D);
        return new AABB(
                m_20185_() - horizontal,
                m_20186_() + minY,
                m_20189_() - horizontal,
                m_20185_() + horizontal,
                m_20186_() + maxY + 1.0D,
                m_20189_() + horizontal);
    }

    @Override
    public AABB m_6921_() {
        return m_142242_().m_82400_(2.0D);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        if (blocks == null || blocks.isEmpty()) return super.m_6972_(pose);
        float size = Math.max(maxX - minX + 1, maxZ - minZ + 1);
        return EntityDimensions.m_20395_(size, Math.max(1, maxY - minY + 1));
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_5829_() { return false; }
    /**
     * Only one passenger, and it must be a player.
     */
    @Override protected boolean m_7310_(Entity passenger) { return m_20197_().isEmpty() && passenger instanceof Player; }

    @Nullable
    @Override
    public LivingEntity m_6688_() { return m_146895_() instanceof LivingEntity living ? living : null; }
    @Override public boolean m_6109_() { return false; }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return helmRidingPositionAt(m_20182_(), m_146908_());
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction callback) {
        Vec3 driverAttachmentOffset = new Vec3(0.0D, -passenger.m_6049_(), 0.0D);
        Vec3 transformedPosition = helmRidingPositionAt(m_20182_(), m_146908_()).m_82546_(driverAttachmentOffset);
        callback.m_20372_(passenger, transformedPosition.f_82479_, transformedPosition.f_82480_, transformedPosition.f_82481_);
        // Only the client rewrites the old positions. They follow the ship's previous position and
        // yaw, so interpolation follows the ship's rotation.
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

    private Vec3 pilotStandingPosition() {
        LingzhouShipData.ShipBlock helm = blockMap.get(helmLocal);
        Direction forward = helm != null && helm.state().m_61138_(BlockStateProperties.f_61374_)
                ? helm.state().m_61143_(BlockStateProperties.f_61374_)
                : Direction.NORTH;
        // The helm's front is tried first, then the clockwise side, the counter-clockwise side and
        // the back; NORTH is used when the helm has no horizontal facing.
        for (Direction side : new Direction[] {forward, forward.m_122427_(), forward.m_122428_(), forward.m_122424_()}) {
            Vec3 position = validPilotPosition(helmLocal.m_121945_(side));
            if (position != null) return position;
        }
        // Then the square rings at distances 2 and 3 around the helm, at the helm's height, 16 and
        // 24 cells.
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
        // The fallback keeps the helm's own y, not a floor height.
        return new Vec3(fallback.m_123341_(), helmLocal.m_123342_(), fallback.m_123343_());
    }

    @Nullable
    private Vec3 validPilotPosition(BlockPos candidate) {
        LingzhouShipData.ShipBlock block = blockMap.get(candidate);
        // A cell is usable only if it and the cell above have no collision; a non-finite floor
        // height rejects it.
        if ((block != null && !block.state().m_60812_(m_9236_(), BlockPos.f_121853_).m_83281_())
                || hasVirtualCollision(candidate.m_7494_())) {
            return null;
        }
        double floorY = supportingFloorAt(candidate.m_123341_(), candidate.m_123342_(), candidate.m_123343_());
        return Double.isFinite(floorY) ? new Vec3(candidate.m_123341_(), floorY, candidate.m_123343_()) : null;
    }

    private boolean hasVirtualCollision(BlockPos position) {
        LingzhouShipData.ShipBlock block = blockMap.get(position);
        return block != null && !block.state().m_60812_(m_9236_(), BlockPos.f_121853_).m_83281_();
    }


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
        // The structure is applied first; the energy clamp below reads tier after it.
        setStructure(tag.m_128469_("Structure"));
        roll = previousRoll = tag.m_128457_("Roll");
        if (tag.m_128441_("CoreActive")) coreActive = tag.m_128471_("CoreActive");
        if (tag.m_128441_("StoredEnergy")) storedEnergy = Math.max(0.0D, Math.min(tier.energyCapacity(), tag.m_128459_("StoredEnergy")));
        publicAccess = tag.m_128471_("PublicAccess");
        // Values out of range are clamped to 0..2 and 1..40; missing keys keep the current values.
        if (tag.m_128441_("ControlMode")) controlMode = Mth.m_14045_(tag.m_128451_("ControlMode"), 0, 2);
        if (tag.m_128441_("SpeedLayer")) speedLayer = Mth.m_14045_(tag.m_128451_("SpeedLayer"), 1, 40);
        // Autopilot is restored only while the core is active.
        autopilotActive = coreActive && tag.m_128471_("AutopilotActive");
        autopilotTargetX = tag.m_128451_("AutopilotX");
        autopilotTargetY = tag.m_128451_("AutopilotY");
        autopilotTargetZ = tag.m_128451_("AutopilotZ");
        autopilotBlockedTicks = 0;
        resetAutopilotAvoidance();
        // Owner is replaced only when present; otherwise the current value stays.
        if (tag.m_128403_("Owner")) owner = tag.m_128342_("Owner");
        ownerName = tag.m_128461_("OwnerName");
    }

    @Override public Component m_5446_() { return Component.m_237115_("container.immortal_cultivation_mod.lingzhou_core"); }
    @Nullable @Override public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) { return new LingzhouCoreMenu(id, inventory, this); }
    @Override public int m_6643_() { return 5; }
    @Override public boolean m_7983_() { return inventory.stream().allMatch(ItemStack::m_41619_); }
    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < inventory.size() ? inventory.get(slot) : ItemStack.f_41583_; }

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

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot < 0 || slot >= inventory.size()) return;
        inventory.set(slot, stack);
        // Slots 0-3 hold one item each and slot 4 holds up to 64; an oversized stack is trimmed in
        // place after being stored.
        int max = slot == 4 ? 64 : 1;
        if (stack.m_41613_() > max) stack.m_41764_(max);
        m_6596_();
    }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        if (slot == 4) return ModItems.isSpiritStone(stack.m_41720_());
        return slot >= 0 && slot < 4 && stack.m_150930_(ModItems.ZHENPAN.get());
    }

    @Override
    public void m_6596_() {
        if (m_9236_() != null && !m_9236_().f_46443_ && !blocks.isEmpty()) {
            saveRuntimeToCore(false);
            structure = LingzhouShipData.encode(tier, blocks);
            // Only on the server and only when the ship has blocks. A copy is published, so later
            // changes to structure do not alter the synced value.
            f_19804_.m_135381_(DATA_STRUCTURE, structure.m_6426_());
        }
    }

    /**
     * Usable only while the ship exists, the player is in the same level and within 64 blocks.
     */
    @Override public boolean m_6542_(Player player) { return !m_213877_() && player.m_9236_() == m_9236_() && player.m_20280_(this) <= 64.0D * 64.0D; }
    @Override public void m_6211_() { inventory.clear(); m_6596_(); }

    private void loadRuntimeFromCore() {
        // The inventory is cleared first, so a core without saved items leaves every slot empty.
        inventory.clear();
        LingzhouShipData.ShipBlock core = blockMap.get(coreLocal);
        if (core == null || core.blockEntityTag() == null) return;
        CompoundTag tag = core.blockEntityTag();
        ContainerHelper.m_18980_(tag, inventory);
        storedEnergy = Math.max(0.0D, Math.min(tier.energyCapacity(), tag.m_128459_("LingzhouEnergy")));
        // Without the key the core counts as active.
        coreActive = !tag.m_128441_("LingzhouCoreActive") || tag.m_128471_("LingzhouCoreActive");
        publicAccess = tag.m_128471_("LingzhouPublicAccess");
        controlMode = tag.m_128441_("LingzhouControlMode") ? Mth.m_14045_(tag.m_128451_("LingzhouControlMode"), 0, 2) : 1;
        speedLayer = tag.m_128441_("LingzhouSpeedLayer") ? Mth.m_14045_(tag.m_128451_("LingzhouSpeedLayer"), 1, 40) : 2;
        owner = tag.m_128403_("LingzhouOwner") ? tag.m_128342_("LingzhouOwner") : null;
        ownerName = tag.m_128461_("LingzhouOwnerName");
    }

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
        // Owner and owner name are written only when set, so an earlier value already in the tag
        // is kept.
        if (owner != null) tag.m_128362_("LingzhouOwner", owner);
        if (!ownerName.isBlank()) tag.m_128359_("LingzhouOwnerName", ownerName);
        tag.m_128405_("LingzhouHullX", hullSizeX());
        tag.m_128405_("LingzhouHullY", hullSizeY());
        tag.m_128405_("LingzhouHullZ", hullSizeZ());
    }

    public record RayHit(BlockPos localPos, @Nullable BlockPos previousAir, Vec3 location) {}
}
