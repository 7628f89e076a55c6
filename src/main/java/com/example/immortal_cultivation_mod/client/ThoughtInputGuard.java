package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.effect.ControlEffect;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.client.event.InputEvent;

/**
 * The client side of ThoughtControlGuard: while a control effect holds the local player, the use
 * and attack keys do nothing.
 */
public final class ThoughtInputGuard {
    private ThoughtInputGuard() {
    }

    /**
     * Swallows the use or attack key while the local player has a control effect: the event is
     * cancelled and no hand swings. Returns whether it did; the caller then stops acting on the key.
     */
    public static boolean handled(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem() && !event.isAttack()) {
            return false;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Control effects reach the client through the player's own synced effects.
        if (player == null || player.m_21221_().keySet().stream().noneMatch(ControlEffect.class::isInstance)) {
            return false;
        }
        event.setCanceled(true);
        event.setSwingHand(false);
        return true;
    }
}
