/*
 * Exposes a hit's damage container as a LivingDamageEvent whose amount reads and writes go to the
 * container itself.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

/**
 * A damage event whose amount is held by the hit's damage container.
 */
public class OriginalDamageEvent extends LivingDamageEvent {
    private final DamageContainer container;

    public OriginalDamageEvent(LivingEntity entity, DamageContainer container) {
        // The amount passed up is only the starting value; the overrides below never read it.
        super(entity, container.getSource(), container.getAmount());
        this.container = container;
    }

    @Override
    public float getAmount() {
        return container.getAmount();
    }

    @Override
    public void setAmount(float value) {
        container.setAmount(value);
    }
}
