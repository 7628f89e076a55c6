/*
 * Backs the lingzhou core screen with five machine slots and the player's inventory, drawing from
 * one of three sources: a core block entity, a ship entity, or (on the client) a SimpleContainer
 * and SimpleContainerData that sync fills in. On the server, each source answers data reads live
 * from its backing object and ignores writes. The getters read those synced indices, joining two
 * 16-bit words back into one int where a value can be wide. Button actions and autopilot calls go
 * to whichever backing object is non-null, so on the client placeholder they do nothing.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.lingzhou.LingzhouCoreBlockEntity;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipEntity;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouTier;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * 灵舟核心容器。前四槽放阵盘，可用数量随等级而定；第五槽是灵石槽。
 */
public final class LingzhouCoreMenu extends AbstractContainerMenu {
    public static final int IMAGE_WIDTH = 500;
    public static final int IMAGE_HEIGHT = 330;
    public static final int FORMATION_SLOT_X = 362;
    public static final int FORMATION_SLOT_Y = 82;
    public static final int FUEL_SLOT_X = 468;
    public static final int FUEL_SLOT_Y = 82;
    public static final int PLAYER_INV_X = 214;
    public static final int PLAYER_INV_Y = 252;

    /**
     * Synced data values travel as shorts. The values that can outgrow one go whole only when
     * their high word follows too: the high word of WIDE_VALUES[i] is index WIDE_HIGH_WORDS + i.
     */
    private static final int[] WIDE_VALUES = {2, 3, 5, 6, 7, 8, 11};
    /**
     * Starts right after index 28, the last directly used index, so high words 29 to 35 never
     * overlap a plain value.
     */
    private static final int WIDE_HIGH_WORDS = 29;
    /**
     * Indices run 0 to 35. Both data sources report this count, so the same slots are registered
     * and synced whichever one backs the menu.
     */
    public static final int DATA_COUNT = WIDE_HIGH_WORDS + WIDE_VALUES.length;
    public static final int STATE_UNACTIVATED = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_ANCHORED = 2;
    public static final int STATE_FALLING = 3;
    public static final int ACTION_ACTIVATE = 0;
    public static final int ACTION_ANCHOR = 1;
    public static final int ACTION_DEACTIVATE = 2;
    public static final int ACTION_MINIMIZE = 3;
    public static final int ACTION_DETECT = 4;
    public static final int ACTION_TOGGLE_RANGE = 5;
    public static final int ACTION_TOGGLE_PERMISSION = 6;
    public static final int ACTION_CYCLE_CONTROL_MODE = 7;

    private final Container container;
    private final ContainerData data;
    private final Inventory playerInventory;
    /**
     * At most one of blockCore and ship is non-null; both are null in the client constructor.
     */
    private final LingzhouCoreBlockEntity blockCore;
    private final LingzhouShipEntity ship;

    /** 客户端占位构造器。 */
    public LingzhouCoreMenu(int containerId, Inventory inventory) {
        // Five container slots match the four formation slots plus the fuel slot; every data value
        // stays 0 until the server syncs.
        this(containerId, inventory, new SimpleContainer(5), new SimpleContainerData(DATA_COUNT), null, null);
    }
    /** 方块实体菜单；数据在服务端读取并同步到客户端。 */
    public LingzhouCoreMenu(int containerId, Inventory inventory, LingzhouCoreBlockEntity core) {
        this(containerId, inventory, core, dataFor(core), core, null);
    }
    /** 灵舟实体菜单。 */
    public LingzhouCoreMenu(int containerId, Inventory inventory, LingzhouShipEntity ship) {
        this(containerId, inventory, ship, dataFor(ship), null, ship);
    }

    private LingzhouCoreMenu(int containerId, Inventory inventory, Container container, ContainerData data, LingzhouCoreBlockEntity blockCore, LingzhouShipEntity ship) {
        super(ModScreens.LINGZHOU_CORE.get(), containerId);
        this.container = container;
        this.data = data;
        this.playerInventory = inventory;
        this.blockCore = blockCore;
        this.ship = ship;
        // Formation slots sit at x 362, 380, 398 and 416. Slot i is usable only while i is below
        // the tier's required count. tier() reads synced index 0, so the client applies the same
        // limit.
        for (int slot = 0; slot < 4; slot++) {
            // The loop variable changes, so the anonymous slot captures a final copy.
            final int index = slot;
            m_38897_(new Slot(container, slot, FORMATION_SLOT_X + slot * 18, FORMATION_SLOT_Y) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    // Returns true only when this slot is within the tier's count and the stack is
                    // a zhenpan.
                    return index < tier().requiredZhenpan() && stack.m_150930_(ModItems.ZHENPAN.get());
                }
                @Override
                public boolean m_8010_(Player player) {
                    return index < tier().requiredZhenpan();
                }
                @Override
                public int m_6641_() { return 1; }
            });
        }
        m_38897_(new Slot(container, 4, FUEL_SLOT_X, FUEL_SLOT_Y) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return ModItems.isSpiritStone(stack.m_41720_());
            }
        });
        // Menu slots 5 to 31 hold inventory indices 9 to 35, three rows of nine. Menu slots 32 to
        // 40 hold the hotbar, 0 to 8, placed 58 px below the first row.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + row * 9 + 9, PLAYER_INV_X + col * 18, PLAYER_INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, PLAYER_INV_X + col * 18, PLAYER_INV_Y + 58));
        }
        m_38884_(data);
    }

    private static ContainerData dataFor(LingzhouCoreBlockEntity core) {
        // Each read is computed fresh from the block entity. For a wide value above 65535, such as
        // 70000 stored blocks, index 2 carries 70000 and index 29 carries 70000 >>> 16 = 1. The
        // client masks index 2 to 4464 and adds 1 << 16, which rebuilds 70000.
        return new ContainerData() {
            @Override public int m_6413_(int index) {
                // High-word indices call this method again on the matching wide index and send
                // only its upper 16 bits.
                if (index >= WIDE_HIGH_WORDS) return highWord(m_6413_(WIDE_VALUES[index - WIDE_HIGH_WORDS]));
                int zhenpans = 0;
                // Counts zhenpans in all four slots, regardless of how many the tier allows.
                for (int i = 0; i < 4; i++) if (core.m_8020_(i).m_150930_(ModItems.ZHENPAN.get())) zhenpans++;
                // An anchored core reports its stored block count and otherwise the detected one,
                // so the estimate follows whichever hull is current.
                int hull = core.anchored() ? core.storedBlockCount() : core.detectedBlockCount();
                // 估算每秒消耗，与灵舟实际消耗相同：空舟 20 点，每个方块再加 0.1。
                double estimatedConsumption = 20.0 + hull / 10.0;
                return switch (index) {
                    case 0 -> core.tier().level();
                    // A block core only ever reports anchored or unactivated; the active and
                    // falling states come from the ship source.
                    case 1 -> core.anchored() ? STATE_ANCHORED : STATE_UNACTIVATED;
                    case 2 -> core.storedBlockCount();
                    case 3 -> core.detectedBlockCount();
                    case 4 -> zhenpans;
                    case 5 -> Mth.m_14107_(core.storedEnergy());
                    case 6 -> core.tier().energyCapacity();
                    // Sent scaled by 100. For example, 300 blocks gives 20 + 30 = 50.0, sent as 5000.
                    case 7 -> (int) Math.round(estimatedConsumption * 100.0);
                    case 8 -> 0;
                    case 9 -> 0;
                    case 10 -> core.m_58899_().m_123342_();
                    // -1 means no pilot. The high word is (-1) >>> 16 = 0xFFFF, so combineWords
                    // rebuilds -1 and pilotName returns empty.
                    case 11 -> -1;
                    case 12 -> core.hullX();
                    case 13 -> core.hullY();
                    case 14 -> core.hullZ();
                    case 15 -> core.publicAccess() ? 1 : 0;
                    case 16 -> core.rangeVisible() ? 1 : 0;
                    case 17 -> core.m_8020_(4).m_150930_(ModItems.INFINITE_SPIRIT_STONE.get()) ? 1 : 0;
                    case 20 -> core.controlMode();
                    // Scaled by 100. For example, speedLayer 3 gives 1.5, sent as 150.
                    case 21 -> (int) Math.round(core.speedLayer() * 0.5 * 100.0);
                    default -> 0;
                };
            }
            @Override public void m_8050_(int index, int value) {}
            @Override public int m_6499_() { return DATA_COUNT; }
        };
    }

    private static ContainerData dataFor(LingzhouShipEntity ship) {
        return new ContainerData() {
            @Override public int m_6413_(int index) {
                // Same high-word rule as the block source, applied to the ship's live values.
                if (index >= WIDE_HIGH_WORDS) return highWord(m_6413_(WIDE_VALUES[index - WIDE_HIGH_WORDS]));
                Entity pilot = ship.m_6688_();
                return switch (index) {
                    case 0 -> ship.tier().level();
                    case 1 -> ship.coreActive() ? STATE_ACTIVE : STATE_FALLING;
                    // A ship has one block list, so stored and detected counts are both its size.
                    case 2, 3 -> ship.blocks().size();
                    case 4 -> ship.installedZhenpans();
                    case 5 -> Mth.m_14107_(ship.storedEnergy());
                    case 6 -> ship.energyCapacity();
                    case 7 -> (int) Math.round(ship.baseConsumptionPerSecond() * 100.0);
                    case 8 -> (int) Math.round(ship.currentConsumptionPerSecond() * 100.0);
                    case 9 -> (int) Math.round(ship.speedBlocksPerSecond() * 100.0);
                    case 10 -> Mth.m_14107_(ship.m_20186_());
                    // A null from m_6688_ gives -1, which the client reads as no pilot.
                    case 11 -> pilot == null ? -1 : pilot.m_19879_();
                    case 12 -> ship.hullSizeX();
                    case 13 -> ship.hullSizeY();
                    case 14 -> ship.hullSizeZ();
                    case 15 -> ship.publicAccess() ? 1 : 0;
                    case 17 -> ship.hasInfiniteFuel() ? 1 : 0;
                    case 18 -> (int) Math.round(ship.verticalSpeedBlocksPerSecond() * 100.0);
                    case 19 -> ship.movementMode();
                    case 20 -> ship.controlMode();
                    case 21 -> (int) Math.round(ship.speedMultiplier() * 100.0);
                    case 22 -> ship.autopilotActive() ? 1 : 0;
                    // Autopilot targets are not in WIDE_VALUES, so each is split here into a
                    // masked low word and an unsigned high word. For example, -5 goes as 65531 and
                    // 65535, and combineWords rebuilds -5.
                    case 23 -> lowWord(ship.autopilotTargetX());
                    case 24 -> highWord(ship.autopilotTargetX());
                    case 25 -> lowWord(ship.autopilotTargetY());
                    case 26 -> highWord(ship.autopilotTargetY());
                    case 27 -> lowWord(ship.autopilotTargetZ());
                    case 28 -> highWord(ship.autopilotTargetZ());
                    default -> 0;
                };
            }
            @Override public void m_8050_(int index, int value) {}
            @Override public int m_6499_() { return DATA_COUNT; }
        };
    }

    /**
     * An unsynced 0 is raised to level 1, so slot checks always have a tier.
     */
    public LingzhouTier tier() { return LingzhouTier.byLevel(Math.max(1, data.m_6413_(0))); }
    public int state() { return data.m_6413_(1); }
    public boolean isUnactivated() { return state() == STATE_UNACTIVATED; }
    public boolean isActive() { return state() == STATE_ACTIVE; }
    public boolean isAnchored() { return state() == STATE_ANCHORED; }
    public boolean isFalling() { return state() == STATE_FALLING; }
    public int blockCount() { return wide(2); }
    public int detectedBlockCount() { return wide(3); }
    public int installedZhenpans() { return data.m_6413_(4); }
    public int storedEnergy() { return wide(5); }
    /**
     * Never below 1, so an unsynced 0 capacity reads as 1.
     */
    public int energyCapacity() { return Math.max(1, wide(6)); }
    /**
     * Dividing by 100 undoes the server scaling: 5000 becomes 50.0.
     */
    public double baseConsumption() { return wide(7) / 100.0; }
    public double currentConsumption() { return wide(8) / 100.0; }
    public double speed() { return data.m_6413_(9) / 100.0; }
    public int altitude() { return data.m_6413_(10); }
    public int pilotEntityId() { return wide(11); }
    public int hullX() { return data.m_6413_(12); }
    public int hullY() { return data.m_6413_(13); }
    public int hullZ() { return data.m_6413_(14); }
    public boolean publicAccess() { return data.m_6413_(15) != 0; }
    public boolean rangeVisible() { return data.m_6413_(16) != 0; }
    public boolean infiniteFuel() { return data.m_6413_(17) != 0; }
    public double verticalSpeed() { return data.m_6413_(18) / 100.0; }
    public int movementMode() { return data.m_6413_(19); }
    public int controlMode() { return data.m_6413_(20); }
    /**
     * Anything below 0.5, including an unsynced 0, reads as 0.5.
     */
    public double speedMultiplier() { return Math.max(0.5, data.m_6413_(21) / 100.0); }
    public boolean autopilotActive() { return data.m_6413_(22) != 0; }
    public int autopilotTargetX() { return combineWords(23, 24); }
    public int autopilotTargetY() { return combineWords(25, 26); }
    public int autopilotTargetZ() { return combineWords(27, 28); }
    public boolean moving() { return speed() > 0.75; }

    /**
     * Returns empty for a negative id or when the lookup through the inventory's level finds
     * nothing; otherwise it returns the entity's name text.
     */
    public String pilotName() {
        if (pilotEntityId() < 0) return "";
        Entity entity = playerInventory.f_35978_.m_9236_().m_6815_(pilotEntityId());
        return entity == null ? "" : entity.m_7755_().getString();
    }

    /** 在服务端执行界面按钮对应的动作。 */
    public void performAction(ServerPlayer player, int action) {
        if (action == ACTION_ACTIVATE) {
            if (blockCore != null) blockCore.activate(player); else if (ship != null) ship.activateCore(player);
        } else if (action == ACTION_ANCHOR && ship != null) ship.anchor(player);
        else if (action == ACTION_DEACTIVATE) {
            if (ship != null) ship.deactivateCore(player);
            else if (blockCore != null && blockCore.anchored()) blockCore.deactivateAnchored(player);
        } else if (action == ACTION_MINIMIZE) {
            if (ship != null) ship.minimize(player);
            else if (blockCore != null && blockCore.anchored()) blockCore.minimize(player);
        }
        else if (action == ACTION_DETECT && blockCore != null) blockCore.detectHull(player);
        else if (action == ACTION_TOGGLE_RANGE && blockCore != null) blockCore.toggleRangeVisible();
        else if (action == ACTION_TOGGLE_PERMISSION) {
            if (ship != null) ship.togglePublicAccess(player);
            else if (blockCore != null) blockCore.togglePublicAccess(player);
        }
        else if (action == ACTION_CYCLE_CONTROL_MODE) {
            if (ship != null) ship.cycleControlMode(player);
            else if (blockCore != null) blockCore.cycleControlMode(player);
        }
    }

    public void setAutopilotTarget(ServerPlayer player, int x, int y, int z) {
        if (ship != null) ship.setAutopilotTarget(player, x, y, z);
    }

    public void cancelAutopilot(ServerPlayer player) {
        if (ship != null) ship.cancelAutopilot(player);
    }

    private static int lowWord(int value) { return value & 0xFFFF; }
    /**
     * The unsigned shift keeps the result between 0 and 65535, so a negative value's high word
     * stays 0xFFFF instead of spreading the sign bit.
     */
    private static int highWord(int value) { return value >>> 16; }
    /**
     * Scans the seven wide indices. A match is rebuilt from its low word and paired high word; any
     * other index is read as it stands.
     */
    private int wide(int index) {
        for (int i = 0; i < WIDE_VALUES.length; i++) {
            if (WIDE_VALUES[i] == index) return combineWords(index, WIDE_HIGH_WORDS + i);
        }
        return data.m_6413_(index);
    }
    private int combineWords(int low, int high) {
        // Both halves are masked, so a low word that arrives sign-extended cannot overwrite the
        // high half.
        return (data.m_6413_(low) & 0xFFFF) | ((data.m_6413_(high) & 0xFFFF) << 16);
    }

    /**
     * Delegates to the backing container: the block entity, the ship, or the client's
     * SimpleContainer.
     */
    @Override public boolean m_6875_(Player player) { return container.m_6542_(player); }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Returning the empty stack reports that nothing moved.
        Slot slot = f_38839_.get(index);
        if (slot == null || !slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        // From the five machine slots, items go to the player slots 5 to the end with the true
        // flag.
        if (index < 5) {
            if (!m_38903_(stack, 5, f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (ModItems.isSpiritStone(stack.m_41720_())) {
            // Spirit stones are tested first and may only go to slot 4.
            if (!m_38903_(stack, 4, 5, false)) return ItemStack.f_41583_;
        } else if (stack.m_150930_(ModItems.ZHENPAN.get())) {
            // Zhenpans go only to the slots the tier allows. For example, a tier requiring 2
            // allows slots 0 to 1.
            if (!m_38903_(stack, 0, tier().requiredZhenpan(), false)) return ItemStack.f_41583_;
        } else return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        return original;
    }
}
