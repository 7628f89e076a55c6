package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * The mark of a flight art on its holder (wind riding, the frost glide). It does nothing by
 * itself: the art that grants it carries the holder, and the flight visuals read it.
 */
public class FlightEffect extends MobEffect {
    public FlightEffect(int color) {
        super(MobEffectCategory.BENEFICIAL, color);
    }
}
