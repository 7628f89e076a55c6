package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Posted when a raised shield meets a hit. Canceled or set unblocked, the shield does not block.
 */
@Cancelable
public class LivingShieldBlockEvent extends LivingEvent {
    private final DamageContainer container;
    private boolean blocked;

    public LivingShieldBlockEvent(LivingEntity entity, DamageContainer container, boolean blocked) {
        super(entity);
        this.container = container;
        this.blocked = blocked;
    }

    /** The hit the shield meets. */
    public DamageContainer getDamageContainer() {
        return container;
    }

    public boolean getBlocked() {
        return blocked;
    }

    public void setBlocked(boolean value) {
        blocked = value;
    }
}
