package com.example.immortal_cultivation_mod.mixin;

import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Sets whether an arrow is stuck in the ground, so an arrow held by a ship hull flies on when
 * the hull lets it go.
 */
@Mixin(AbstractArrow.class)
public interface AbstractArrowAccessor {
    @Accessor("f_36703_")
    void immortalCultivation$setInGround(boolean inGround);
}
