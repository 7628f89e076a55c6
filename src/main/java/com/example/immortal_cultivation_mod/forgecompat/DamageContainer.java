package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.world.damagesource.DamageSource;

/**
 * One hit: its source and the amount it is at now.
 */
public class DamageContainer {
    private final DamageSource source;
    private float amount;

    public DamageContainer(DamageSource source, float amount) {
        this.source = source;
        this.amount = amount;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float value) {
        amount = value;
    }
}
