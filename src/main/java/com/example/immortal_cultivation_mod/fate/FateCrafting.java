package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.item.ForgingSystem;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The killer's Luck in what a kill yields: a material dropped by its kill keeps, unrevealed, a
 * purity bonus of one point for every ten Luck above 50 (as much off below it), which the
 * material's first identification adds once (ForgingSystem.ensurePurity). Nothing is rolled at
 * the drop.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class FateCrafting {
    public static final String PENDING = "immortal_cultivation_mod.pending_purity_luck";

    private FateCrafting() {
    }

    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        if (!(event.getSource().m_7639_() instanceof LivingEntity killer)) {
            return;
        }
        int bonus = (LuckSystem.luck(killer) - 50) / 10;
        for (ItemEntity drop : event.getDrops()) {
            ItemStack stack = drop.m_32055_();
            if (bonus == 0 || !ForgingSystem.isPurityMaterial(stack) || ForgingSystem.hasDeterminedPurity(stack)
                    || tags(stack).m_128441_(PENDING)) {
                continue;
            }
            CompoundTag tag = tags(stack);
            tag.m_128405_(PENDING, bonus);
            StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    /** A copy of the stack's own data; empty without any. */
    public static CompoundTag tags(ItemStack stack) {
        CustomData data = StackData.get(stack, DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag();
    }
}
