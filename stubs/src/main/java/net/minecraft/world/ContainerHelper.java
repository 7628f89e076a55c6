// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class ContainerHelper {
    private ContainerHelper() {
    }

    /** removeItem: splits up to amount off the slot */
    public static ItemStack removeItem(List<ItemStack> stacks, int slot, int amount) {
        return m_18969_(stacks, slot, amount);
    }

    public static ItemStack takeItem(List<ItemStack> stacks, int slot) {
        return m_18966_(stacks, slot);
    }

    public static CompoundTag saveAllItems(CompoundTag tag, NonNullList<ItemStack> stacks) {
        return m_18973_(tag, stacks);
    }

    public static void loadAllItems(CompoundTag tag, NonNullList<ItemStack> stacks) {
        m_18980_(tag, stacks);
    }

    public static ItemStack m_18969_(List<ItemStack> stacks, int slot, int amount) {
        return slot >= 0 && slot < stacks.size() && !stacks.get(slot).m_41619_() && amount > 0
                ? stacks.get(slot).m_41620_(amount) : ItemStack.f_41583_;
    }

    /** takeItem: empties the slot and returns what was there */
    public static ItemStack m_18966_(List<ItemStack> stacks, int slot) {
        if (slot < 0 || slot >= stacks.size()) return ItemStack.f_41583_;
        ItemStack taken = stacks.get(slot);
        stacks.set(slot, ItemStack.f_41583_);
        return taken;
    }

    /** saveAllItems: "Items", a list of the filled slots with their "Slot" byte */
    public static CompoundTag m_18973_(CompoundTag tag, NonNullList<ItemStack> stacks) {
        ListTag list = new ListTag();
        for (int i = 0; i < stacks.size(); i++) {
            if (!stacks.get(i).m_41619_()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128344_("Slot", (byte) i);
                stacks.get(i).m_41739_(entry);
                list.add(entry);
            }
        }
        tag.m_128365_("Items", list);
        return tag;
    }

    /** loadAllItems */
    public static void m_18980_(CompoundTag tag, NonNullList<ItemStack> stacks) {
        ListTag list = tag.m_128437_("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128445_("Slot") & 255;
            if (slot < stacks.size()) stacks.set(slot, ItemStack.m_41712_(entry));
        }
    }
}
