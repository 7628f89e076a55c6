package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.item.ForgingSystem;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * A forged weapon's flame on a hit: what a flame forged into the weapon does follows only damage
 * the target has taken, so a hit its protection refused burns nothing.
 */
public final class FlameWeaponEffects {
    private FlameWeaponEffects() {
    }

    /** Hurts the target with the weapon's hit; true, with the weapon's flame procs, only if the damage was taken. */
    public static boolean hurtWithWeapon(ItemStack weapon, LivingEntity target, DamageSource source, float amount) {
        if (!target.m_6469_(source, amount)) return false;
        ForgingSystem.applyAcceptedWeaponHitEffects(weapon, target);
        return true;
    }
}
