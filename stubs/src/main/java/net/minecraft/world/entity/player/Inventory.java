// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's 36 item slots (the first 9 the hotbar), 4 armor slots and the off hand. */
public class Inventory implements Container {
    /** items */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    /** armor */
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    /** offhand */
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    /** selected: the hotbar slot in hand */
    public int f_35977_;
    /** player */
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    /** getSelected */
    public ItemStack m_36056_() {
        return f_35974_.get(f_35977_);
    }

    /** add: into a matching stack, then the first empty slot; false when it does not fit */
    public boolean m_36054_(ItemStack stack) {
        // The game's add fills the held and off-hand stacks first and, in creative, takes a stack
        // that doesn't fit; this stub fills main slots in order only.
        for (ItemStack held : f_35974_) {
            if (!stack.m_41619_() && ItemStack.m_150942_(held, stack) && held.m_41613_() < held.m_41741_()) {
                int moved = Math.min(stack.m_41613_(), held.m_41741_() - held.m_41613_());
                held.m_41769_(moved);
                stack.m_41774_(moved);
            }
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                f_35974_.set(i, stack.m_41777_());
                stack.m_41764_(0);
            }
        }
        return stack.m_41619_();
    }

    private NonNullList<ItemStack> listFor(int slot) {
        return slot < 36 ? f_35974_ : slot < 40 ? f_35975_ : f_35976_;
    }

    private int indexIn(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
    }

    @Override
    public int m_6643_() {
        return 41;
    }

    @Override
    public boolean m_7983_() {
        for (int i = 0; i < 41; i++) if (!m_8020_(i).m_41619_()) return false;
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < 41 ? listFor(slot).get(indexIn(slot)) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack held = m_8020_(slot);
        return held.m_41619_() ? ItemStack.f_41583_ : held.m_41620_(amount);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack held = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return held;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // A slot past 40 throws here, while the game's setItem ignores it.
        listFor(slot).set(indexIn(slot), stack);
    }

    @Override
    public void m_6596_() {
    }

    @Override
    public boolean m_6542_(Player player) {
        // The game's version also requires the owner to be alive and within 8 blocks.
        return true;
    }

    @Override
    public void m_6211_() {
        f_35974_.clear();
        f_35975_.clear();
        f_35976_.clear();
    }
}
