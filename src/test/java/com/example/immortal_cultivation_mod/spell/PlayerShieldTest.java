package com.example.immortal_cultivation_mod.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.immortal_cultivation_mod.client.ClientData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * The layered water shield on the host's player: the host's hits go through it layer by layer,
 * and the player's client hears what is left after each tick.
 */
class PlayerShieldTest {
    private static final StandInLauncher HOST = StandInLauncher.start();

    @Test
    void hitsEatThroughTheLayersAndTheClientHearsWhatIsLeft() {
        ServerPlayer player = HOST.player;
        player.m_6034_(7700.5D, 80.0D, 0.5D);
        player.m_21153_(player.m_21233_());
        try {
            DielangShield.activateNext(player);
            DielangShield.activateNext(player);
            assertEquals(36.0F, PlayerShieldManager.totalAmount(player), "two layers");
            float health = player.m_21223_();
            player.f_19802_ = 0;
            player.m_6469_(player.m_269291_().m_269425_(), 30.0F);
            assertEquals(health, player.m_21223_(), "the shield took the whole hit");
            HOST.server.m_5705_(() -> true);
            assertEquals(6.0F, ClientData.shieldAmount(), "the client hears what is left");

            // 6 left is one layer standing, so the next layer makes two again, not three.
            DielangShield.activateNext(player);
            assertEquals(36.0F, DielangShield.remaining(player));
            player.f_19802_ = 0;
            player.m_6469_(player.m_269291_().m_269425_(), 40.0F);
            assertEquals(health - 4.0F, player.m_21223_(), 0.001F, "only what is left over passes");
            HOST.server.m_5705_(() -> true);
            assertEquals(0.0F, ClientData.shieldAmount(), "the broken shield is gone on the client too");
        } finally {
            DielangShield.clear(player);
            player.m_21153_(player.m_21233_());
        }
    }
}
