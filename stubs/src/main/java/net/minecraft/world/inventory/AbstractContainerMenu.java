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
    public void broadcastChanges() {
        m_38946_();
    }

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

    /** canTakeItemForPickAll */
    public boolean m_5882_(ItemStack stack, Slot slot) {
        return true;
    }

    /**
     * clicked: a pick-up or put-down with the cursor (button 0 the whole stack, 1 half or one), a
     * shift-click moving the slot's stack until it stays, a swap with the inventory slot the
     * button names, a throw of one (button 0) or the whole stack; the rest the stand-in leaves be
     */
    public void m_150399_(int slotId, int button, ClickType type, Player player) {
        if (slotId < 0 || slotId >= f_38839_.size()) return;
        Slot slot = f_38839_.get(slotId);
        net.minecraft.world.entity.player.Inventory inventory = player.m_150109_();
        if (type == ClickType.QUICK_MOVE) {
            if (!slot.m_8010_(player)) return;
            for (ItemStack moved = m_7648_(player, slotId); !moved.m_41619_()
                    && slot.m_7993_().m_150930_(moved.m_41720_()); moved = m_7648_(player, slotId)) {
            }
        } else if (type == ClickType.PICKUP) {
            ItemStack held = slot.m_7993_();
            if (held.m_41619_()) {
                if (!carried.m_41619_()) carried = slot.m_150656_(carried, button == 0 ? carried.m_41613_() : 1);
            } else if (slot.m_8010_(player)) {
                if (carried.m_41619_()) {
                    slot.m_150641_(button == 0 ? held.m_41613_() : (held.m_41613_() + 1) / 2, Integer.MAX_VALUE, player)
                            .ifPresent(taken -> {
                                carried = taken;
                                slot.m_142406_(player, taken);
                            });
                } else if (slot.m_5857_(carried)) {
                    if (ItemStack.m_150942_(held, carried)) {
                        carried = slot.m_150656_(carried, button == 0 ? carried.m_41613_() : 1);
                    } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                        ItemStack put = carried;
                        carried = held;
                        slot.m_269060_(put);
                    }
                }
            }
            slot.m_6654_();
        } else if (type == ClickType.SWAP) {
            ItemStack hotbar = inventory.m_8020_(button);
            ItemStack held = slot.m_7993_();
            if (hotbar.m_41619_() && !held.m_41619_() && slot.m_8010_(player)) {
                inventory.m_6836_(button, held);
                slot.m_269060_(ItemStack.f_41583_);
                slot.m_142406_(player, held);
            } else if (!hotbar.m_41619_() && held.m_41619_() && slot.m_5857_(hotbar)) {
                int limit = slot.m_5866_(hotbar);
                if (hotbar.m_41613_() > limit) {
                    slot.m_269060_(hotbar.m_41620_(limit));
                } else {
                    inventory.m_6836_(button, ItemStack.f_41583_);
                    slot.m_269060_(hotbar);
                }
            } else if (!hotbar.m_41619_() && slot.m_8010_(player) && slot.m_5857_(hotbar)
                    && hotbar.m_41613_() <= slot.m_5866_(hotbar)) {
                inventory.m_6836_(button, held);
                slot.m_269060_(hotbar);
                slot.m_142406_(player, held);
            }
        } else if (type == ClickType.THROW && carried.m_41619_()) {
            player.m_36176_(slot.m_150647_(button == 0 ? 1 : slot.m_7993_().m_41613_(), Integer.MAX_VALUE, player), true);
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
