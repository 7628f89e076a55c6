package com.example.immortal_cultivation_mod.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class ModAttachmentsTest {
    private static ServerPlayer player(StandInLauncher host) {
        return new ServerPlayer(host.server, host.server.m_129783_(), new GameProfile(UUID.randomUUID(), "p"));
    }

    @Test
    void dataSurvivesSaveLoadAndRespawnCloneAndReachesTheClient() {
        StandInLauncher host = StandInLauncher.start();
        List<String> spells = new ArrayList<>();
        ServerPlayer original = player(host);
        ModAttachments.setData(original, ModAttachments.getData(original).withCultivationLevel("筑基后期")
                .withQi(900).withCultivationProgress(80_000L).withKnownSpells(spells).withLuck(70));
        spells.add("added_after_set");

        ServerPlayer loaded = player(host);
        loaded.m_20258_(original.m_20240_(new CompoundTag()));
        ModAttachments.CultivationData read = ModAttachments.getData(loaded);
        assertEquals("筑基后期", read.cultivationLevel());
        assertEquals(900, read.qi());
        assertEquals(80_000L, read.cultivationProgress());
        assertEquals(70, read.luck());
        assertEquals(List.of("added_after_set"), read.knownSpells());

        ServerPlayer respawned = player(host);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, original, true));
        spells.add("added_after_clone");
        assertEquals(900, ModAttachments.getData(respawned).qi());
        assertFalse(ModAttachments.getData(respawned).knownSpells().contains("added_after_clone"));

        ServerPlayer online = host.player;
        ModAttachments.setData(online, ModAttachments.getData(online).withQi(321).withMeditating(true));
        ServerEvents.syncPlayerData(online);
        assertEquals(ModAttachments.getData(online), ClientData.data());
        assertTrue(ClientData.isPlayerMeditating(online.m_20148_()));
    }
}
