package com.example.immortal_cultivation_mod.item;

import net.minecraft.world.item.ItemStack;

/**
 * How worn a piece of clothing looks: stage s (0 to 3) begins once its damage reaches a quarter
 * s of its durability, rounded up.
 */
public final class ClothingWear {
    private ClothingWear() {
    }

    /** The stack's wear stage; 0 for an empty or undamageable stack. */
    public static int stage(ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41763_()) {
            return 0;
        }
        int maximum = stack.m_41776_();
        int stage = 0;
        while (stage < 3 && stack.m_41773_() >= (maximum * (stage + 1) + 3) / 4) {
            stage++;
        }
        return stage;
    }
}
