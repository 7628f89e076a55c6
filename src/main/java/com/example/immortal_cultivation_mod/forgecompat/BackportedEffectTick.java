package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.world.entity.LivingEntity;

/**
 * An effect whose tick can end it: MobEffectInstanceMixin runs this in place of the effect's
 * applyEffectTick and ends the effect when it returns false.
 */
public interface BackportedEffectTick {
    boolean cultivation$applyEffectTick(LivingEntity entity, int amplifier);
}
