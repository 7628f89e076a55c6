package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.effect.ControlEffect;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.client.event.InputEvent;

/**
 * The client side of ThoughtControlGuard: a use or attack key press taken while a control effect
 * holds the local player swings no hand.
 */
public final class ThoughtInputGuard {
    private ThoughtInputGuard() {
    }

    public static void handled(InputEvent.InteractionKeyMappingTriggered event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Control effects reach the client through the player's own synced effects.
        if (player != null && player.m_21221_().keySet().stream().anyMatch(ControlEffect.class::isInstance)) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }
}
