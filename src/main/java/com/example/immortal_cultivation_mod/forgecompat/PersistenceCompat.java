package com.example.immortal_cultivation_mod.forgecompat;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Item stack saving and loading in the newer form: an empty stack saves as an empty tag and a tag
 * that holds no known item reads as no stack.
 */
public final class PersistenceCompat {
    private PersistenceCompat() {
    }

    public static Optional<ItemStack> parse(CompoundTag tag) {
        ItemStack stack = ItemStack.m_41712_(tag);
        return stack.m_41619_() ? Optional.empty() : Optional.of(stack);
    }

    public static ItemStack parseOptional(CompoundTag tag) {
        return parse(tag).orElse(ItemStack.f_41583_);
    }

    public static CompoundTag saveOptional(ItemStack stack) {
        return stack.m_41619_() ? new CompoundTag() : stack.m_41739_(new CompoundTag());
    }
}
