package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Posted for every hurt of a living entity, before the shield and armor. Canceled, the hurt is
 * refused; the amount set is the damage it goes on with.
 */
@Cancelable
public class LivingIncomingDamageEvent extends LivingEvent {
    private final DamageContainer container;

    public LivingIncomingDamageEvent(LivingEntity entity, DamageContainer container) {
        super(entity);
        this.container = container;
    }

    public DamageSource getSource() {
        return container.getSource();
    }

    public float getAmount() {
        return container.getAmount();
    }

    public void setAmount(float amount) {
        container.setAmount(amount);
    }
}
