package com.example.immortal_cultivation_mod.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.ForgePersistenceGameTests;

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
    void syncedDataReachesTheClient() {
        ServerPlayer online = StandInLauncher.start().player;
        ModAttachments.setData(online, ModAttachments.getData(online).withCultivationLevel("筑基后期")
                .withQi(321).withMeditating(true));
        ServerEvents.syncPlayerData(online);
        assertEquals(ModAttachments.getData(online), ClientData.data());
        assertTrue(ClientData.isPlayerMeditating(online.m_20148_()));
    }
}
