/*
 * Stops inventory clicks that would move a stack for which WeaponTribulation.active is true. It
 * checks the carried stack, the stack a SWAP click targets and the clicked slot's stack. In any
 * menu other than InventoryMenu, or on a CLONE click, a hit on any of these cancels the click. In
 * InventoryMenu, a click on a slot outside the player's inventory is also cancelled for an active
 * swapped stack, or for an active carried stack on PICKUP or QUICK_CRAFT.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.item.WeaponTribulation;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public abstract class WeaponTribulationMenuMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void protectTrialItem(int slotId, int button, ClickType click, Player player, CallbackInfo ci) {
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        boolean carriedActive = WeaponTribulation.active(menu.m_142621_());
        boolean swappedActive = click == ClickType.SWAP
                && button >= 0 && button < player.m_150109_().m_6643_()
                && WeaponTribulation.active(player.m_150109_().m_8020_(button));
        boolean active = carriedActive || swappedActive;
        boolean inspectedActive = false;
        // Negative or out-of-range slot ids, such as clicks outside the window, skip the slot
        // lookup and cannot inspect a stack.
        if (slotId >= 0 && slotId < menu.f_38839_.size()) inspectedActive = WeaponTribulation.active(menu.m_38853_(slotId).m_7993_());
        active |= inspectedActive;
        if (active && (click == ClickType.CLONE || !(menu instanceof InventoryMenu))) ci.cancel();
        else if (menu instanceof InventoryMenu && slotId >= 0 && slotId < menu.f_38839_.size()
                && menu.m_38853_(slotId).f_40218_ != player.m_150109_()
                && (swappedActive || carriedActive && (click == ClickType.PICKUP || click == ClickType.QUICK_CRAFT))) {
            ci.cancel();
        }
    }
}
