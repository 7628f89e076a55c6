package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * A harmful control effect (daze, body fixing, freezing, frozen Qi, spirit seal). It does nothing
 * by itself: the systems that read it give it its meaning, and ThoughtControlGuard keeps it off a
 * player who still has Thoughts.
 */
public class ControlEffect extends MobEffect {
    public ControlEffect(int color) {
        super(MobEffectCategory.HARMFUL, color);
    }
}
