// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    /** container */
    public final Container f_40218_;
    private final int slot;
    /** index: the slot's place in its menu */
    public int f_40219_;
    /** x */
    public final int f_40220_;
    /** y */
    public final int f_40221_;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = container;
        this.slot = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    /** mayPlace */
    public boolean m_5857_(ItemStack stack) {
        return true;
    }

    /** mayPickup */
    public boolean m_8010_(Player player) {
        return true;
    }

    /** getMaxStackSize */
    public int m_6641_() {
        return f_40218_.m_6893_();
    }

    /** getMaxStackSize: for this stack, never past its own limit */
    public int m_5866_(ItemStack stack) {
        return Math.min(m_6641_(), stack.m_41741_());
    }

    /** getContainerSlot */
    public int m_150661_() {
        return slot;
    }

    /** remove: takes up to amount out of the container's slot */
    public ItemStack m_6201_(int amount) {
        return f_40218_.m_7407_(slot, amount);
    }

    /** onTake */
    public void m_142406_(Player player, ItemStack stack) {
        m_6654_();
    }

    /** tryRemove: up to count, at most decrement, when the player may take from the slot */
    public java.util.Optional<ItemStack> m_150641_(int count, int decrement, Player player) {
        if (!m_8010_(player)) return java.util.Optional.empty();
        ItemStack taken = m_6201_(Math.min(count, decrement));
        if (taken.m_41619_()) return java.util.Optional.empty();
        if (m_7993_().m_41619_()) m_269060_(ItemStack.f_41583_);
        return java.util.Optional.of(taken);
    }

    /** safeTake: tryRemove, then onTake */
    public ItemStack m_150647_(int count, int decrement, Player player) {
        java.util.Optional<ItemStack> taken = m_150641_(count, decrement, player);
        taken.ifPresent(stack -> m_142406_(player, stack));
        return taken.orElse(ItemStack.f_41583_);
    }

    /** safeInsert: as much of the stack as fits, up to increment; the rest is returned */
    public ItemStack m_150656_(ItemStack stack, int increment) {
        if (stack.m_41619_() || !m_5857_(stack)) return stack;
        ItemStack held = m_7993_();
        int count = Math.min(Math.min(increment, stack.m_41613_()), m_5866_(stack) - held.m_41613_());
        if (held.m_41619_()) {
            m_269060_(stack.m_41620_(count));
        } else if (ItemStack.m_150942_(held, stack)) {
            stack.m_41774_(count);
            held.m_41769_(count);
            m_269060_(held);
        }
        return stack;
    }

    /** isActive */
    public boolean m_6659_() {
        return true;
    }

    /** getItem */
    public ItemStack m_7993_() {
        return f_40218_.m_8020_(slot);
    }

    /** hasItem */
    public boolean m_6657_() {
        return !m_7993_().m_41619_();
    }

    /** set: the container's slot, then setChanged */
    public void m_269060_(ItemStack stack) {
        f_40218_.m_6836_(slot, stack);
        m_6654_();
    }

    /** set */
    public void m_5852_(ItemStack stack) {
        m_269060_(stack);
    }

    /** setChanged */
    public void m_6654_() {
        f_40218_.m_6596_();
    }
}
