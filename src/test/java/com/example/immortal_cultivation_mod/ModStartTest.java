/*
 * Checks what StandInLauncher.start() leaves behind: the mod built under its id, given its own mod
 * bus and with CompatEventBridge subscribed, and the host's player on the server's player list.
 */
package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.forgecompat.CompatEventBridge;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class ModStartTest {
    @Test
    void hostConstructsTheModAndPlayerJoinsTheTickingServer() {
        StandInLauncher host = StandInLauncher.start();

        assertInstanceOf(ImmortalCultivationMod.class, host.mods.get(ImmortalCultivationMod.MODID));
        assertTrue(host.modBuses.containsKey(ImmortalCultivationMod.MODID));
        assertTrue(host.subscribers.contains(CompatEventBridge.class));
        assertTrue(host.server.m_6846_().m_11314_().contains(host.player));
        // The level's counter read here must already be at least 20.
        assertTrue(host.server.m_129783_().m_46467_() >= 20);
    }
}
