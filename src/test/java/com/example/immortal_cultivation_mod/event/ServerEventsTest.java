package com.example.immortal_cultivation_mod.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class ServerEventsTest {
    private static ServerPlayer player(String method, int qi) {
        StandInLauncher host = StandInLauncher.start();
        ServerPlayer player = new ServerPlayer(host.server, host.server.m_129783_(),
                new GameProfile(UUID.randomUUID(), "caster"));
        // 筑基前期 holds 1,000 Qi at most.
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("筑基前期")
                .withActiveCultivationMethod(method).withQi(qi));
        return player;
    }

    private static boolean spend(ServerPlayer player, int cost) {
        return ServerEvents.spendSpellQiOrBlood(player, ModAttachments.getData(player), cost);
    }

    @Test
    void spellsArePaidInQiOrByBloodDemonCultivatorsInBlood() {
        ServerPlayer plain = player("pokong_jue", 300);
        assertTrue(spend(plain, 300));
        assertEquals(0, ModAttachments.getData(plain).qi());
        assertFalse(spend(plain, 1));

        ServerPlayer demon = player("blood_demon_jindan", 100);
        float health = demon.m_21223_();
        assertTrue(spend(demon, 350));
        assertEquals(0, ModAttachments.getData(demon).qi());
        assertEquals(health - 0.25F * demon.m_21233_(), demon.m_21223_(), 1e-4);

        demon.m_21153_(1.5F);
        assertFalse(spend(demon, 100));
        assertEquals(1.5F, demon.m_21223_());
    }
}
