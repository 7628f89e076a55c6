/*
 * Keeps hoppers from taking an item entity whose stack WeaponTribulation reports as active, by
 * answering addItem with false before vanilla moves anything.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.item.WeaponTribulation;

import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(HopperBlockEntity.class)
public abstract class WeaponTribulationHopperMixin {
    /** A hopper leaves a weapon in its tribulation lying where it is. */
    @Inject(method = "addItem(Lnet/minecraft/world/Container;Lnet/minecraft/world/entity/item/ItemEntity;)Z",
            at = @At("HEAD"), cancellable = true)
    private static void immortalCultivation$keepTrialItem(Container container, ItemEntity item,
            CallbackInfoReturnable<Boolean> callback) {
        // Returning false reports that nothing was taken, so the item entity and its stack stay in
        // the world untouched; any other stack goes on to vanilla's addItem.
        if (WeaponTribulation.active(item.m_32055_())) callback.setReturnValue(false);
    }
}
