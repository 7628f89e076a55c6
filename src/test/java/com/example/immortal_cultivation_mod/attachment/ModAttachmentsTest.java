/*
 * Exercises the player cultivation attachment through persistence and client sync on a launched
 * server. The first test hands a game-test helper over the server's level to a persistence game
 * test and requires it to succeed. The second installs a client LocalPlayer for the host player
 * and syncs changed data. It then checks that the client mirror equals the server record exactly.
 * A second player's sync must add only its meditation flag and leave the local player's mirrored
 * data alone.
 */
package com.example.immortal_cultivation_mod.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.ForgePersistenceGameTests;
import com.example.immortal_cultivation_mod.forgecompat.TestConnections;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class ModAttachmentsTest {
    @Test
    void dataSurvivesSaveLoadAndRespawnClone() {
        StandInLauncher host = StandInLauncher.start();
        GameTestHelper helper = new GameTestHelper(host.server.m_129783_());
        ForgePersistenceGameTests.cultivationSurvivesSaveAndClone(helper);
        assertTrue(helper.hasSucceeded());
    }

    @Test
    void syncedDataReachesTheClientAndAnotherPlayersSyncOnlyShowsTheirMeditation() {
        StandInLauncher host = StandInLauncher.start();
        ServerPlayer online = host.player;
        Minecraft client = Minecraft.m_91087_();
        // The client player is set only for this test and cleared in the finally block, so later
        // tests in the same JVM start without one.
        client.f_91074_ = new LocalPlayer(online.m_284548_(), online.m_36316_());
        try {
            ModAttachments.setData(online, ModAttachments.getData(online).withCultivationLevel("筑基后期")
                    .withQi(321).withMeditating(true));
            ServerEvents.syncPlayerData(online);
            assertEquals(ModAttachments.getData(online), ClientData.data());
            assertTrue(ClientData.isPlayerMeditating(online.m_20148_()));

            // The neighbour is built by hand rather than taken from the launcher, so it is given a
            // channel before its data is synced.
            ServerPlayer neighbour = new ServerPlayer(host.server, host.server.m_129783_(),
                    new GameProfile(UUID.randomUUID(), "neighbour"));
            TestConnections.channel(neighbour);
            ModAttachments.setData(neighbour, ModAttachments.getData(neighbour).withQi(5).withMeditating(true));
            ServerEvents.syncPlayerData(neighbour);
            assertEquals(ModAttachments.getData(online), ClientData.data(), "the local player's data stays theirs");
            assertTrue(ClientData.isPlayerMeditating(neighbour.m_20148_()));
        } finally {
            client.f_91074_ = null;
        }
    }
}
