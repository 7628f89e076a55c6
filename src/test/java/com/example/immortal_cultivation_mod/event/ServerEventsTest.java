/*
 * Tests spell payment and the cultivation keys on the server side. The player helper starts a host
 * and builds a player at 筑基前期 with a given method and Qi. The spend helper hands that player and
 * its current attachment data to ServerEvents.spendSpellQiOrBlood. One test shows a plain
 * cultivator paying only in Qi, while a blood_demon_jindan cultivator covers a shortfall with
 * health. The other test presses the meditate and breakthrough keys and checks what they change,
 * including a Golden Core that becomes pending on one press and condenses on the next.
 */
package com.example.immortal_cultivation_mod.event;

import static com.example.immortal_cultivation_mod.KeyPresses.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.CultivationKeys;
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
        // The data is read fresh on each call, so a spend sees the Qi that the previous spend
        // left.
        return ServerEvents.spendSpellQiOrBlood(player, ModAttachments.getData(player), cost);
    }

    @Test
    void spellsArePaidInQiOrByBloodDemonCultivatorsInBlood() {
        ServerPlayer plain = player("pokong_jue", 300);
        assertTrue(spend(plain, 300));
        assertEquals(0, ModAttachments.getData(plain).qi());
        // With Qi already at 0, even a cost of 1 is refused.
        assertFalse(spend(plain, 1));

        ServerPlayer demon = player("blood_demon_jindan", 100);
        float health = demon.m_21223_();
        // The demon's 100 Qi falls short of 350; the spend still succeeds, empties the Qi and
        // takes exactly a quarter of maximum health.
        assertTrue(spend(demon, 350));
        assertEquals(0, ModAttachments.getData(demon).qi());
        assertEquals(health - 0.25F * demon.m_21233_(), demon.m_21223_(), 1e-4);

        // With only 1.5 health left, the blood path refuses the spend instead of taking health.
        demon.m_21153_(1.5F);
        assertFalse(spend(demon, 100));
        assertEquals(1.5F, demon.m_21223_());
    }

    @Test
    void theKeysMeditateBreakThroughAndCondenseAPendingGoldenCore() {
        StandInLauncher host = StandInLauncher.start();
        ServerPlayer player = host.player;
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("练气前期")
                .withCultivationProgress(0L));
        press(CultivationKeys.MEDITATE);
        assertTrue(ClientData.isPlayerMeditating(player.m_20148_()), "synced, so the pose shows");
        // At 2,500 / 72,000 ≈ 0.0347 progress a tick, 28 ticks give about 0.97 and 29 give about
        // 1.007, so 29 is the first count whose whole part reaches 1.
        for (int tick = 0; tick < 29; tick++) host.server.m_5705_(() -> true);
        assertEquals(1L, ModAttachments.getData(player).cultivationProgress(), "2,500 / 72,000 a tick");
        press(CultivationKeys.MEDITATE);
        assertFalse(ModAttachments.getData(player).isMeditating());

        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationProgress(2_500L));
        press(CultivationKeys.BREAKTHROUGH);
        assertEquals("练气中期", ModAttachments.getData(player).cultivationLevel());

        // 筑基后期 needs 80,000 progress and holds 2,000 Qi.
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("筑基后期")
                .withCultivationProgress(80_000L).withQi(2_000));
        // At 筑基后期 with enough progress, the first press only makes the core pending and leaves the
        // stage as it is; the second press condenses the core and starts the tribulation.
        press(CultivationKeys.BREAKTHROUGH);
        assertEquals("筑基后期", ModAttachments.getData(player).cultivationLevel(), "the Golden Core is pending");
        press(CultivationKeys.BREAKTHROUGH);
        assertEquals("金丹前期", ModAttachments.getData(player).cultivationLevel());
        assertTrue(JindanTribulation.isActive(player));
        assertEquals("jipin", ServerEvents.getJindanQuality(player), "full Qi, one round: the purest core");
        // Ends the tribulation that the second press started, so that it does not outlast this
        // test.
        JindanTribulation.clear(player);
    }
}
