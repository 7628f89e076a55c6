package com.example.immortal_cultivation_mod;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.StandInLauncher;

/** How the tests press the mod's keys: a press counted as the keyboard's, taken by the client's tick. */
public final class KeyPresses {
    private KeyPresses() {
    }

    /**
     * Presses each key once and runs a client tick, the host's player being the client's (the
     * stand-in has no second side) unless a test has set one.
     */
    public static void press(KeyMapping... keys) {
        Minecraft client = Minecraft.m_91087_();
        LocalPlayer before = client.f_91074_;
        ServerPlayer player = StandInLauncher.start().player;
        if (before == null) {
            client.f_91074_ = new LocalPlayer(player.m_284548_(), player.m_36316_());
        }
        try {
            for (KeyMapping key : keys) key.click();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        } finally {
            client.f_91074_ = before;
        }
    }
}
