package com.example.immortal_cultivation_mod.system;

import com.example.immortal_cultivation_mod.item.OuterSystemItem;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * A player's outer system: the system item worn in the Curios slot "system" (given to players by
 * the mod's data pack), and the systems' saved data in the player's persistent data.
 */
public final class OuterSystemData {
    public static final String SLOT = "system";
    static final String KEY = "ImmortalCultivationOuterSystem";

    private OuterSystemData() {
    }

    /** Builds the player's curio slots; the "system" slot must be among them. */
    public static void ensureSlot(ServerPlayer player) {
        stacks(player);
    }

    private static IDynamicStackHandler stacks(ServerPlayer player) {
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(curios -> curios.getStacksHandler(SLOT))
                .orElseThrow(() -> new IllegalStateException("No curio slot \"" + SLOT + "\""))
                .getStacks();
    }

    /** Puts one of the system stack into the empty slot; false for another item or a taken slot. */
    public static boolean equip(ServerPlayer player, ItemStack stack) {
        IDynamicStackHandler stacks = stacks(player);
        if (OuterSystemItem.getType(stack) == null || !stacks.getStackInSlot(0).m_41619_()) {
            return false;
        }
        stacks.setStackInSlot(0, stack.m_255036_(1));
        return true;
    }

    public static void removeEquipped(ServerPlayer player) {
        IDynamicStackHandler stacks = stacks(player);
        for (int slot = 0; slot < stacks.getSlots(); slot++) {
            stacks.setStackInSlot(slot, ItemStack.f_41583_);
        }
    }

    public static Optional<ItemStack> equipped(ServerPlayer player) {
        IDynamicStackHandler stacks = stacks(player);
        for (int slot = 0; slot < stacks.getSlots(); slot++) {
            if (OuterSystemItem.getType(stacks.getStackInSlot(slot)) != null) {
                return Optional.of(stacks.getStackInSlot(slot));
            }
        }
        return Optional.empty();
    }

    /** The equipped system's type; null with none. */
    public static OuterSystemType type(ServerPlayer player) {
        return equipped(player).map(OuterSystemItem::getType).orElse(null);
    }

    /** A copy of the systems' data. */
    public static CompoundTag read(ServerPlayer player) {
        return player.getPersistentData().m_128469_(KEY).m_6426_();
    }

    public static void save(ServerPlayer player, CompoundTag data) {
        player.getPersistentData().m_128365_(KEY, data.m_6426_());
    }
}
