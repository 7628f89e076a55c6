/*
 * A menu with one slot mirroring a bottle's stored pills, plus the 27 main inventory slots and the
 * 9 hotbar slots. The bottle is captured by object identity from its inventory slot. Each change
 * to the mirror is written back through JadeBottleItem.store only on the server, and only while
 * that slot still holds the same bottle. Clicks, swaps, quick moves and pick-all gathering are
 * kept away from the bottle's own slot, and oversized stored stacks leave in normal-size pieces.
 */
package com.example.immortal_cultivation_mod.alchemy;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class JadeBottleMenu extends AbstractContainerMenu {
    private final Inventory inventory; private final int bottleSlot; private final ItemStack bottle; private final SimpleContainer contents;

    public JadeBottleMenu(int id, Inventory inventory, int bottleSlot) {
        super(AlchemyContent.BOTTLE_MENU.get(), id);
        if (bottleSlot < 0 || bottleSlot >= inventory.m_6643_()) throw new IllegalArgumentException("Invalid bottle slot");
        // The override below writes back only when the inventory slot still holds this exact
        // bottle object, so moving or replacing the bottle stops further writes.
        this.inventory = inventory; this.bottleSlot = bottleSlot; bottle = inventory.m_8020_(bottleSlot); contents = new SimpleContainer(1) {
            @Override public int m_6893_() { return JadeBottleItem.CAPACITY; }
            @Override public void m_6596_() { super.m_6596_(); if (!inventory.f_35978_.m_9236_().f_46443_ && inventory.m_8020_(bottleSlot) == bottle && bottle.m_41720_() instanceof JadeBottleItem) { JadeBottleItem.store(bottle, m_8020_(0)); inventory.m_6596_(); } }
        };
        contents.m_6836_(0, JadeBottleItem.contents(bottle));
        m_38897_(new Slot(contents, 0, 80, 32) {
            // Only pills identical to the current contents, or any pill when the slot is empty,
            // may go in.
            @Override public boolean m_5857_(ItemStack stack) { return JadeBottleItem.accepts(m_7993_(), stack); }
            @Override public int m_6641_() { return JadeBottleItem.CAPACITY; }
            @Override public int m_5866_(ItemStack stack) { return JadeBottleItem.CAPACITY; }
            // Taking is capped at the stored item's normal stack size, so 32 pills of size 16
            // leave 16 behind.
            @Override public ItemStack m_6201_(int amount) { return super.m_6201_(Math.min(amount, m_7993_().m_41741_())); }
        });
        // Menu slots 1 to 27 are inventory indices 9 to 35 in three rows; slots 28 to 36 are the
        // hotbar, indices 0 to 8.
        for (int row = 0; row < 3; ++row) for (int col = 0; col < 9; ++col) addPlayerSlot(col + row * 9 + 9, 8 + col * 18, 84 + row * 18);
        for (int col = 0; col < 9; ++col) addPlayerSlot(col, 8 + col * 18, 142);
    }
    private void addPlayerSlot(int index, int x, int y) { m_38897_(new Slot(inventory, index, x, y) {
        // The slot holding the bottle can neither be taken from nor filled.
        @Override public boolean m_8010_(Player p) { return m_150661_() != bottleSlot; }
        @Override public boolean m_5857_(ItemStack stack) { return m_150661_() != bottleSlot; }
    }); }
    /**
     * On the server the bottle must still sit in its slot by identity; the client checks only the
     * owner and the item type.
     */
    @Override public boolean m_6875_(Player p) { return p == inventory.f_35978_ && bottle.m_41720_() instanceof JadeBottleItem && (p.m_9236_().f_46443_ || inventory.m_8020_(bottleSlot) == bottle); }
    @Override public void m_150399_(int slot, int button, ClickType type, Player p) {
        // A swap whose button is the bottle's own inventory index would move the bottle itself, so
        // it is ignored.
        if (!m_6875_(p) || type == ClickType.SWAP && button == bottleSlot) return;
        // Any click on the player slot backed by the bottle is dropped.
        if (slot >= 1 && slot < f_38839_.size() && f_38839_.get(slot).m_150661_() == bottleSlot) return;
        // Swapping an oversized stored stack into an empty hotbar/offhand slot moves only one normal stack
        if (slot == 0 && type == ClickType.SWAP && (button >= 0 && button < 9 || button == 40)) {
            Slot storedSlot = f_38839_.get(0); ItemStack stored = storedSlot.m_7993_();
            // With 32 stored and a normal stack size of 16, 16 go to the empty target slot. An
            // occupied target gets nothing, but the swap still returns here.
            if (!stored.m_41619_() && stored.m_41613_() > stored.m_41741_()) {
                if (inventory.m_8020_(button).m_41619_()) {
                    ItemStack taken = storedSlot.m_150647_(stored.m_41741_(), stored.m_41741_(), p);
                    inventory.m_6836_(button, taken); inventory.m_6596_();
                }
                return;
            }
        }
        super.m_150399_(slot, button, type, p);
    }
    /**
     * Double-click gathering skips the bottle's slot.
     */
    @Override public boolean m_5882_(ItemStack stack, Slot slot) { return slot.f_40218_ != inventory || slot.m_150661_() != bottleSlot; }
    @Override public ItemStack m_7648_(Player p, int index) {
        if (!m_6875_(p) || index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(p)) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_(), copy = stack.m_41777_();
        // From the bottle, pills go to the player slots scanned from the last menu slot backwards;
        // from the inventory, they go to the bottle only if accepted.
        if (index == 0) { if (!move(stack, 1, f_38839_.size(), true)) return ItemStack.f_41583_; }
        else if (!JadeBottleItem.accepts(contents.m_8020_(0), stack) || !move(stack, 0, 1, false)) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_); else slot.m_6654_();
        // Writing the mirror back here keeps the bottle data current after every quick move,
        // whichever side changed.
        slot.m_142406_(p, stack); contents.m_6596_(); return copy;
    }
    /**
     * Moves into the slots from start to end, matching stacks first, each slot filled only to its
     * limit for the stack: 32 in the bottle, a pill stack's 16 in the inventory.
     */
    private boolean move(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        // Pass 0 tops up non-empty matching stacks; pass 1 then fills empty slots.
        for (int pass = 0; pass < 2; pass++) for (int n = start; n < end && !stack.m_41619_(); n++) {
            // With reverse, n from start to end-1 maps to end-1 down to start; for example n = 1
            // over slots 1 to 36 gives 36.
            Slot slot = f_38839_.get(reverse ? start + end - 1 - n : n); ItemStack held = slot.m_7993_();
            // Room is the slot's limit for this stack minus what it holds; for example 20 pills
            // into a bottle holding 20 moves min(20, 32-20) = 12.
            int count = Math.min(stack.m_41613_(), slot.m_5866_(stack) - held.m_41613_());
            if (count <= 0 || !slot.m_5857_(stack) || (pass == 0) == held.m_41619_() || pass == 0 && !ItemStack.m_150942_(held, stack)) continue;
            // An empty slot receives a split-off part of the stack; an occupied slot grows in
            // place and is marked changed.
            if (held.m_41619_()) slot.m_269060_(stack.m_41620_(count)); else { held.m_41769_(count); stack.m_41774_(count); slot.m_6654_(); }
            moved = true;
        }
        return moved;
    }
}
