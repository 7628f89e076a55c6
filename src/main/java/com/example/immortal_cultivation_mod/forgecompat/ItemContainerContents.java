package com.example.immortal_cultivation_mod.forgecompat;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/**
 * The stacks a container item holds, by slot, saved as a list of stacks each with its "Slot" byte.
 */
public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    /**
     * Copies the stacks; trailing empty slots are dropped.
     */
    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        int size = stacks.size();
        while (size > 0 && stacks.get(size - 1).m_41619_()) {
            size--;
        }
        List<ItemStack> copies = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            copies.add(stacks.get(i).m_41777_());
        }
        return new ItemContainerContents(List.copyOf(copies));
    }

    /**
     * An entry without a "Slot" byte takes its place in the list. Entries whose item is unknown
     * read as empty slots.
     */
    public static ItemContainerContents load(ListTag list) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128441_("Slot") ? entry.m_128445_("Slot") & 255 : i;
            while (stacks.size() <= slot) {
                stacks.add(ItemStack.f_41583_);
            }
            stacks.set(slot, ItemStack.m_41712_(entry));
        }
        return fromItems(stacks);
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).m_41619_()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128344_("Slot", (byte) slot);
                list.add(items.get(slot).m_41739_(entry));
            }
        }
        return list;
    }

    /**
     * Copies of the stacks, slot by slot, empty slots included.
     */
    public Stream<ItemStack> stream() {
        return items.stream().map(ItemStack::m_41777_);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ItemContainerContents contents)
                || contents.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            ItemStack mine = items.get(i);
            ItemStack theirs = contents.items.get(i);
            if (mine.m_41613_() != theirs.m_41613_() || !ItemStack.m_150942_(mine, theirs)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return items.stream().mapToInt(stack -> stack.m_41720_().hashCode() * 31
                + stack.m_41613_()).sum();
    }
}
