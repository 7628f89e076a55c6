/*
 * Lets a stack's MAX_DAMAGE component replace its item's durability by answering getMaxDamage
 * before vanilla reads the item.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class ItemStackMaxDamageMixin {
    /**
     * A stack with the MAX_DAMAGE component set has that durability in place of its item's.
     */
    @Inject(method = "getMaxDamage", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$componentMaxDamage(CallbackInfoReturnable<Integer> callback) {
        // A null result means no component is set, so the call falls through to the item's own
        // value; a set value, even 0, is returned as it is.
        Integer maxDamage = StackData.get((ItemStack) (Object) this, DataComponents.MAX_DAMAGE);
        if (maxDamage != null) callback.setReturnValue(maxDamage);
    }
}
