package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * The slots a modifier applies in, one constant per equipment slot and named after it.
 */
public enum EquipmentSlotGroup {
    MAINHAND(EquipmentSlot.MAINHAND),
    OFFHAND(EquipmentSlot.OFFHAND),
    FEET(EquipmentSlot.FEET),
    LEGS(EquipmentSlot.LEGS),
    CHEST(EquipmentSlot.CHEST),
    HEAD(EquipmentSlot.HEAD);

    private final EquipmentSlot slot;

    EquipmentSlotGroup(EquipmentSlot slot) {
        this.slot = slot;
    }

    public boolean test(EquipmentSlot other) {
        return slot == other;
    }
}
