// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

/** A knockback about to push an entity; the stand-in has no knockback, so none is posted. */
public class LivingKnockBackEvent extends LivingEvent {
    private float strength;

    public LivingKnockBackEvent(LivingEntity entity, float strength) {
        super(entity);
        this.strength = strength;
    }

    public float getStrength() {
        return strength;
    }

    public void setStrength(float value) {
        strength = value;
    }
}
