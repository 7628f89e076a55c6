/*
 * Checks that hurting a player posts a LivingIncomingDamageEvent on the Forge bus, and that its
 * listeners can cancel the hit or change the amount. Three listeners are registered one at a time,
 * each unregistered in a finally block so none outlives its step, and each acts only for the
 * target player. Health starts at 20 and is traced through a canceled 6, a quartered 8 and a
 * raised hit inside the invulnerability frames.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class CompatEventBridgeTest {
    @Test
    void hurtPostsIncomingDamageThatCanBeCanceledOrChanged() {
        StandInLauncher host = StandInLauncher.start();
        ServerPlayer target = new ServerPlayer(host.server, host.server.m_129783_(),
                new GameProfile(UUID.randomUUID(), "target"));
        float[] seen = new float[1];
        Consumer<LivingIncomingDamageEvent> cancel = event -> {
            if (event.getEntity() == target) {
                seen[0] = event.getAmount();
                event.setCanceled(true);
            }
        };
        MinecraftForge.EVENT_BUS.addListener(cancel);
        try {
            target.m_6469_(target.m_269291_().m_269264_(), 6.0F);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(cancel);
        }
        assertEquals(6.0F, seen[0]);
        // The listener saw the full 6, yet the canceled hit leaves health at the starting 20.
        assertEquals(20.0F, target.m_21223_());

        Consumer<LivingIncomingDamageEvent> lower = event -> {
            if (event.getEntity() == target) {
                event.setAmount(event.getAmount() / 4);
            }
        };
        // f_19802_ is zeroed before the second hit. The listener turns 8 into 8 / 4 = 2, so health
        // goes from 20 to 18.
        target.f_19802_ = 0;
        MinecraftForge.EVENT_BUS.addListener(lower);
        try {
            target.m_6469_(target.m_269291_().m_269264_(), 8.0F);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(lower);
        }
        assertEquals(18.0F, target.m_21223_());

        // Still in its invulnerability frames: the hit goes on with what exceeds the last 8, plus
        // the 3 added; an invulnerable target's hurt posts nothing.
        int[] posts = new int[1];
        Consumer<LivingIncomingDamageEvent> raise = event -> {
            if (event.getEntity() == target) {
                posts[0]++;
                event.setAmount(event.getAmount() + 3);
            }
        };
        MinecraftForge.EVENT_BUS.addListener(raise);
        try {
            target.m_6469_(target.m_269291_().m_269264_(), 10.0F);
            target.m_20331_(true);
            target.m_6469_(target.m_269291_().m_269264_(), 10.0F);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(raise);
        }
        // 18 − ((10 − 8) + 3) = 13. The second 10, after m_20331_(true), posts no event, so posts
        // stays at 1.
        assertEquals(13.0F, target.m_21223_());
        assertEquals(1, posts[0]);
    }
}
