// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A menu: its slots and synced data. Nothing is sent to a client here; the screen reads the menu itself. */
public abstract class AbstractContainerMenu {
    /** slots */
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    private final List<ContainerData> dataSources = new ArrayList<>();
    private final List<Integer> dataIndices = new ArrayList<>();
    private final List<Integer> sentData = new ArrayList<>();
    private ContainerSynchronizer synchronizer;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.f_41583_;
    /** containerId */
    public final int f_38840_;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** addSlot */
    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    /** addDataSlots: one slot for each of the data's values */
    protected void m_38884_(ContainerData data) {
        for (int i = 0; i < data.m_6499_(); i++) {
            dataSources.add(data);
            dataIndices.add(i);
            sentData.add(null);
        }
    }

    /** setData: a value the server sent */
    public void m_7511_(int id, int value) {
        dataSources.get(id).m_8050_(dataIndices.get(id), value);
    }

    /** setSynchronizer: sends every data value at once */
    public void m_150416_(ContainerSynchronizer value) {
        synchronizer = value;
        java.util.Collections.fill(sentData, null);
        m_38946_();
    }

    /** broadcastChanges: each data value that changed since it was last sent */
    public void m_38946_() {
        for (int id = 0; id < dataSources.size() && synchronizer != null; id++) {
            int value = dataSources.get(id).m_6413_(dataIndices.get(id));
            if (!Integer.valueOf(value).equals(sentData.get(id))) {
                sentData.set(id, value);
                synchronizer.m_142145_(this, id, value);
            }
        }
    }

    /** getSlot */
    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    /** getCarried: the stack on the cursor */
    public ItemStack m_142621_() {
        return carried;
    }

    /** setCarried */
    public void m_142503_(ItemStack stack) {
        carried = stack;
    }

    /**
     * clicked: a pickup takes a slot's stack onto the empty cursor, or puts the cursor's stack in
     * the slot, merging it with a like stack or swapping it for another; a quick move is the menu's
     * quickMoveStack. Other clicks do nothing here.
     */
    public void m_150399_(int slotId, int button, ClickType click, Player player) {
        if (slotId < 0 || slotId >= f_38839_.size()) return;
        Slot slot = f_38839_.get(slotId);
        ItemStack held = slot.m_7993_();
        if (click == ClickType.QUICK_MOVE) {
            m_7648_(player, slotId);
        } else if (click != ClickType.PICKUP) {
            return;
        } else if (carried.m_41619_()) {
            if (!held.m_41619_() && slot.m_8010_(player)) {
                carried = held.m_41620_(held.m_41613_());
                slot.m_6654_();
            }
        } else if (!slot.m_5857_(carried)) {
            return;
        } else if (held.m_41619_()) {
            slot.m_269060_(carried.m_41620_(Math.min(carried.m_41613_(), slot.m_6641_())));
        } else if (ItemStack.m_150942_(held, carried)) {
            int moved = Math.min(carried.m_41613_(), Math.min(slot.m_6641_(), held.m_41741_()) - held.m_41613_());
            held.m_41769_(Math.max(0, moved));
            carried.m_41774_(Math.max(0, moved));
            slot.m_6654_();
        } else if (slot.m_8010_(player)) {
            slot.m_269060_(carried);
            carried = held;
        }
    }

    /** clickMenuButton: the server's answer to a button of the menu's screen; a plain menu has none */
    public boolean m_6366_(Player player, int id) {
        return false;
    }

    /** stillValid */
    public abstract boolean m_6875_(Player player);

    /** quickMoveStack */
    public abstract ItemStack m_7648_(Player player, int index);

    /** removed: the menu is closed */
    public void m_6877_(Player player) {
    }

    /** moveItemStackTo: merges into matching stacks, then fills empty slots, from start (or end when reversed) */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
                Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
                ItemStack held = slot.m_7993_();
                if (pass == 0 && !held.m_41619_() && ItemStack.m_150942_(held, stack)) {
                    int limit = Math.min(slot.m_6641_(), held.m_41741_());
                    int count = Math.min(stack.m_41613_(), limit - held.m_41613_());
                    if (count > 0) {
                        held.m_41769_(count);
                        stack.m_41774_(count);
                        slot.m_6654_();
                        moved = true;
                    }
                } else if (pass == 1 && held.m_41619_() && slot.m_5857_(stack)) {
                    slot.m_269060_(stack.m_41620_(Math.min(stack.m_41613_(), slot.m_6641_())));
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }
}
