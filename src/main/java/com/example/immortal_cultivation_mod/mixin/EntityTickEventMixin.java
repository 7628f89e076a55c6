/*
 * Wraps Level.guardEntityTick with a Pre event at its start and a Post event at its end, each
 * carrying the ticked entity.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Level.class)
public abstract class EntityTickEventMixin {
    /**
     * Posts EntityTickEvent.Pre before each entity's tick; a canceled one skips the tick.
     */
    @Inject(method = "guardEntityTick", at = @At("HEAD"), cancellable = true)
    private <T extends Entity> void immortalCultivation$preTick(Consumer<T> tick, T entity, CallbackInfo callback) {
        // A canceled Pre returns before vanilla's tick runs, and the TAIL injection below is then
        // not reached, so no Post is posted for that entity.
        if (MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity))) callback.cancel();
    }

    @Inject(method = "guardEntityTick", at = @At("TAIL"))
    private <T extends Entity> void immortalCultivation$postTick(Consumer<T> tick, T entity, CallbackInfo callback) {
        MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
    }
}
