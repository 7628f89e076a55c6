/*
 * A block entity for a ship core. It holds five item slots (four formation slots for zhenpan items
 * and one fuel slot for spirit stones), stored energy capped at the tier's capacity, ownership and
 * public-access flags, hull dimensions, and control settings. Player actions first check or claim
 * ownership through claim and canManage. Hull capture, activation and minimizing are handed to
 * LingzhouShipData, and setAnchoredShipData writes the anchored ship's figures back here. Each
 * mutating method ends in m_6596_, which also pushes a block update on the server, so clients
 * receive the full saved tag.
 */
package com.example.immortal_cultivation_mod.lingzhou;

import com.example.immortal_cultivation_mod.block.ModBlockEntities;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.example.immortal_cultivation_mod.screen.LingzhouCoreMenu;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class LingzhouCoreBlockEntity extends BlockEntity implements Container, MenuProvider {
    /**
     * Slots 0 to 3 are formation slots, and slot 4 (FUEL_SLOT) is the single fuel slot.
     */
    public static final int FORMATION_SLOT_COUNT = 4;
    public static final int FUEL_SLOT = 4;
    public static final int SLOT_COUNT = 5;

    /**
     * NBT keys written by m_183515_ and read back by m_142466_.
     */
    public static final String TAG_ENERGY = "LingzhouEnergy";
    public static final String TAG_ANCHORED = "LingzhouAnchored";
    public static final String TAG_BLOCK_COUNT = "LingzhouBlockCount";
    public static final String TAG_DETECTED_COUNT = "LingzhouDetectedCount";
    public static final String TAG_RANGE_VISIBLE = "LingzhouRangeVisible";
    public static final String TAG_PUBLIC_ACCESS = "LingzhouPublicAccess";
    public static final String TAG_OWNER = "LingzhouOwner";
    public static final String TAG_OWNER_NAME = "LingzhouOwnerName";
    public static final String TAG_HULL_X = "LingzhouHullX";
    public static final String TAG_HULL_Y = "LingzhouHullY";
    public static final String TAG_HULL_Z = "LingzhouHullZ";
    public static final String TAG_CONTROL_MODE = "LingzhouControlMode";
    public static final String TAG_SPEED_LAYER = "LingzhouSpeedLayer";

    /**
     * A fixed-size list of SLOT_COUNT entries, each starting as the empty stack.
     */
    private final NonNullList<ItemStack> inventory = NonNullList.m_122780_(SLOT_COUNT, ItemStack.f_41583_);
    private double storedEnergy;
    private boolean anchored;
    private int storedBlockCount;
    private int detectedBlockCount;
    /**
     * Defaults to visible, and loading keeps it visible when the tag lacks the key.
     */
    private boolean rangeVisible = true;
    private boolean publicAccess;
    /**
     * Null means unclaimed, and canManage then lets any player manage the core.
     */
    private UUID owner;
    private String ownerName = "";
    private int hullX;
    private int hullY;
    private int hullZ;
    /**
     * Kept in the range 0 to 2 by cycleControlMode and by loading, where 1 is the default.
     */
    private int controlMode = 1;
    /**
     * Loading clamps this to 1 to 40, with 2 as the default.
     */
    private int speedLayer = 2;

    public LingzhouCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LINGZHOU_CORE.get(), pos, state);
    }

    public LingzhouTier tier() {
        // Falls back to LOW when the block at this position is not a LingzhouCoreBlock, so energy
        // clamping still has a capacity to use.
        return m_58900_().m_60734_() instanceof LingzhouCoreBlock core ? core.tier() : LingzhouTier.LOW;
    }

    /**
     * Checks only the first requiredZhenpan slots in order. For example, a tier needing 2 checks
     * slots 0 and 1 and ignores slots 2 and 3, and a tier needing 0 passes with empty slots.
     */
    public boolean hasRequiredZhenpans() {
        for (int slot = 0; slot < tier().requiredZhenpan(); slot++) {
            if (!inventory.get(slot).m_150930_(ModItems.ZHENPAN.get())) return false;
        }
        return true;
    }

    public void activate(ServerPlayer player) {
        if (!(f_58857_ instanceof ServerLevel serverLevel)) return;
        // Claims before capturing, so an unclaimed core is owned by the activating player before
        // LingzhouShipData receives this entity.
        claim(player);
        LingzhouShipData.captureAndActivate(serverLevel, f_58858_, this, player);
    }

    public void deactivateAnchored(ServerPlayer player) {
        if (!canManage(player)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.not_owner"), true);
            return;
        }
        // Clears only the anchored flag; stored energy, counts and hull sizes stay as they were.
        anchored = false;
        m_6596_();
    }

    public void minimize(ServerPlayer player) {
        // Does nothing, with no message, unless the core is anchored, the player may manage it,
        // and the level is a server level.
        if (anchored && canManage(player) && f_58857_ instanceof ServerLevel serverLevel) {
            LingzhouShipData.captureAndMinimize(serverLevel, f_58858_, this, player);
        }
    }

    public void detectHull(ServerPlayer player) {
        if (!(f_58857_ instanceof ServerLevel serverLevel)) return;
        // Captures without anchoring. Only the detected count and hull sizes are updated on
        // success.
        LingzhouShipData.CaptureResult result = LingzhouShipData.capture(serverLevel, f_58858_, tier());
        if (result.success()) {
            detectedBlockCount = result.blocks().size();
            // The bounds are inclusive, so a span from MinX 3 to MaxX 7 gives a hull width of 5.
            hullX = result.structure().m_128451_("MaxX") - result.structure().m_128451_("MinX") + 1;
            hullY = result.structure().m_128451_("MaxY") - result.structure().m_128451_("MinY") + 1;
            hullZ = result.structure().m_128451_("MaxZ") - result.structure().m_128451_("MinZ") + 1;
            m_6596_();
            player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.lingzhou.detected",
                detectedBlockCount), true);
        } else {
            // The message key is chosen by the capture's error name, and the detail is passed as
            // its argument.
            player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.lingzhou." + result.error(),
                result.detail()), true);
        }
    }

    public double storedEnergy() { return storedEnergy; }

    public void setStoredEnergy(double value) {
        // Clamps to the range 0 to capacity; with a capacity of 1000, 1500 becomes 1000 and -5
        // becomes 0.
        storedEnergy = Math.max(0, Math.min(tier().energyCapacity(), value));
        m_6596_();
    }

    public boolean anchored() { return anchored; }
    public int storedBlockCount() { return storedBlockCount; }
    public int detectedBlockCount() { return detectedBlockCount; }
    public boolean rangeVisible() { return rangeVisible; }
    public boolean publicAccess() { return publicAccess; }
    public String ownerName() { return ownerName; }
    public int hullX() { return hullX; }
    public int hullY() { return hullY; }
    public int hullZ() { return hullZ; }
    public int controlMode() { return controlMode; }
    public int speedLayer() { return speedLayer; }

    public void toggleRangeVisible() {
        rangeVisible = !rangeVisible;
        m_6596_();
    }

    public void togglePublicAccess(ServerPlayer player) {
        // Claiming first means an unclaimed core becomes owned by whoever toggles it, so the owner
        // check below then applies to that player.
        claim(player);
        if (owner != null && !owner.equals(player.m_20148_()) && !player.m_20310_(2)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.not_owner"), true);
            return;
        }
        publicAccess = !publicAccess;
        m_6596_();
    }

    public void cycleControlMode(ServerPlayer player) {
        claim(player);
        if (!canManage(player)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.lingzhou.not_owner"), true);
            return;
        }
        // Cycles 0, 1, 2 and back to 0. The sound pitch below rises with the mode: 0.95, 1.05 or
        // 1.15.
        controlMode = (controlMode + 1) % 3;
        m_6596_();
        if (f_58857_ != null) {
            f_58857_.m_5594_(null, f_58858_, GameApi.soundValue(SoundEvents.f_12490_), SoundSource.BLOCKS,
                0.65F, 0.95F + controlMode * 0.1F);
        }
        player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.lingzhou.control_mode_changed",
            Component.m_237115_("screen.immortal_cultivation_mod.lingzhou.control."
                + LingzhouShipEntity.controlModeKey(controlMode))), true);
    }

    /**
     * Sets the owner only the first time; later calls never replace an existing owner.
     */
    public void claim(ServerPlayer player) {
        if (owner == null) {
            owner = player.m_20148_();
            ownerName = player.m_36316_().getName();
            m_6596_();
        }
    }

    public boolean canManage(Player player) {
        // The owner and players with permission level 2 may manage the core, and so may anyone
        // while it is unclaimed.
        return owner == null || owner.equals(player.m_20148_()) || player.m_20310_(2);
    }

    /**
     * Called when a ship is stored back into the core. Both block counts take the same value, a
     * null owner leaves the core unclaimed, and a null name is stored as an empty string.
     */
    public void setAnchoredShipData(
        double energy,
        int blockCount,
        int sizeX,
        int sizeY,
        int sizeZ,
        UUID owner,
        String ownerName,
        boolean publicAccess
    ) {
        storedEnergy = Math.max(0, Math.min(tier().energyCapacity(), energy));
        anchored = true;
        storedBlockCount = blockCount;
        detectedBlockCount = blockCount;
        hullX = sizeX;
        hullY = sizeY;
        hullZ = sizeZ;
        this.owner = owner;
        this.ownerName = ownerName == null ? "" : ownerName;
        this.publicAccess = publicAccess;
        m_6596_();
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("container.immortal_cultivation_mod.lingzhou_core");
    }

    @Override
    public @Nullable AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
        return new LingzhouCoreMenu(containerId, inventory, this);
    }

    @Override public int m_6643_() { return SLOT_COUNT; }
    @Override public boolean m_7983_() { return inventory.stream().allMatch(ItemStack::m_41619_); }
    /**
     * Out-of-range slots read as the empty stack instead of throwing.
     */
    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < SLOT_COUNT ? inventory.get(slot) : ItemStack.f_41583_; }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack removed = ContainerHelper.m_18969_(inventory, slot, amount);
        // Marks the core changed only when something was actually removed, which avoids needless
        // block updates.
        if (!removed.m_41619_()) m_6596_();
        return removed;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack removed = ContainerHelper.m_18966_(inventory, slot);
        if (!removed.m_41619_()) m_6596_();
        return removed;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot < 0 || slot >= SLOT_COUNT) return;
        inventory.set(slot, stack);
        // Formation slots hold a single zhenpan; the fuel slot holds a full stack.
        int maximum = slot == FUEL_SLOT ? 64 : 1;
        // Trims the stack in place after storing it, so the stored stack and the caller's stack
        // both end up at the capped count.
        if (stack.m_41613_() > maximum) stack.m_41764_(maximum);
        m_6596_();
    }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        // Fuel accepts only spirit stones, and formation slots accept only zhenpan; any other slot
        // index is rejected.
        if (slot == FUEL_SLOT) return ModItems.isSpiritStone(stack.m_41720_());
        return slot >= 0 && slot < FORMATION_SLOT_COUNT && stack.m_150930_(ModItems.ZHENPAN.get());
    }

    @Override
    public boolean m_6542_(Player player) {
        // The player must be within 8 blocks of the block centre (a squared distance of 64 or
        // less), and this must still be the block entity at its position.
        return f_58857_ != null
            && f_58857_.m_7702_(f_58858_) == this
            && player.m_20275_(f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5) <= 64;
    }

    @Override
    public void m_6211_() {
        inventory.clear();
        m_6596_();
    }

    @Override
    public void m_6596_() {
        super.m_6596_();
        // On the server, flag 2 sends the block to clients so they request the update packet. On
        // the client, only the base behaviour runs.
        if (f_58857_ != null && !f_58857_.f_46443_) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // Built from this entity, whose update tag comes from m_5995_.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public CompoundTag m_5995_() {
        // Sends the full saved data, including the inventory and the owner, to clients.
        return m_187482_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ContainerHelper.m_18973_(tag, inventory);
        tag.m_128347_(TAG_ENERGY, storedEnergy);
        tag.m_128379_(TAG_ANCHORED, anchored);
        tag.m_128405_(TAG_BLOCK_COUNT, storedBlockCount);
        tag.m_128405_(TAG_DETECTED_COUNT, detectedBlockCount);
        tag.m_128379_(TAG_RANGE_VISIBLE, rangeVisible);
        tag.m_128379_(TAG_PUBLIC_ACCESS, publicAccess);
        // The owner and owner name are written only when present; loading then reads their absence
        // as null and an empty name.
        if (owner != null) tag.m_128362_(TAG_OWNER, owner);
        if (!ownerName.isBlank()) tag.m_128359_(TAG_OWNER_NAME, ownerName);
        tag.m_128405_(TAG_HULL_X, hullX);
        tag.m_128405_(TAG_HULL_Y, hullY);
        tag.m_128405_(TAG_HULL_Z, hullZ);
        tag.m_128405_(TAG_CONTROL_MODE, controlMode);
        tag.m_128405_(TAG_SPEED_LAYER, speedLayer);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The slots are cleared first because the item loader fills only the slots listed in the
        // tag, so stale items would otherwise survive.
        inventory.clear();
        ContainerHelper.m_18980_(tag, inventory);
        // Clamped again on load using the tier taken from the current block state.
        storedEnergy = Math.max(0, Math.min(tier().energyCapacity(), tag.m_128459_(TAG_ENERGY)));
        anchored = tag.m_128471_(TAG_ANCHORED);
        storedBlockCount = tag.m_128451_(TAG_BLOCK_COUNT);
        detectedBlockCount = tag.m_128451_(TAG_DETECTED_COUNT);
        // A tag without this key loads as visible, matching the field default.
        rangeVisible = !tag.m_128441_(TAG_RANGE_VISIBLE) || tag.m_128471_(TAG_RANGE_VISIBLE);
        publicAccess = tag.m_128471_(TAG_PUBLIC_ACCESS);
        owner = tag.m_128403_(TAG_OWNER) ? tag.m_128342_(TAG_OWNER) : null;
        ownerName = tag.m_128461_(TAG_OWNER_NAME);
        hullX = tag.m_128451_(TAG_HULL_X);
        hullY = tag.m_128451_(TAG_HULL_Y);
        hullZ = tag.m_128451_(TAG_HULL_Z);
        // Out-of-range values are clamped rather than rejected. For example, a stored control mode
        // of 7 loads as 2, and a speed layer of 0 loads as 1.
        controlMode = tag.m_128441_(TAG_CONTROL_MODE)
            ? Mth.m_14045_(tag.m_128451_(TAG_CONTROL_MODE), 0, 2)
            : 1;
        speedLayer = tag.m_128441_(TAG_SPEED_LAYER)
            ? Mth.m_14045_(tag.m_128451_(TAG_SPEED_LAYER), 1, 40)
            : 2;
    }

    @Nullable
    @Override
    public Packet m_58483_() {
        return getUpdatePacket();
    }
}
