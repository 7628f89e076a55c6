/*
 * Checks the GameApi helpers against a bare ServerPlayer made on the started host's level: fire
 * time from seconds, wear that breaks a stack, item use that depends on a player ability flag, and
 * the block interaction range. Each step reads the player or stack right after the call, so the
 * assertions follow the order of the calls.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class GameApiTest {
    @Test
    void fireWearAndUseFollowTheNewerRules() {
        StandInLauncher host = StandInLauncher.start();
        ServerPlayer player = new ServerPlayer(host.server, host.server.m_129783_(),
                new GameProfile(UUID.randomUUID(), "api"));

        // 2.5 seconds at Minecraft's 20 ticks per second gives the 50 read back; the later
        // 1.0-second call would give 20, and the value staying at 50 shows a shorter ignite never
        // cuts a longer burn.
        GameApi.igniteForSeconds(player, 2.5F);
        assertEquals(50, player.m_20094_());
        GameApi.igniteForSeconds(player, 1.0F);
        assertEquals(50, player.m_20094_());

        ItemStack sword = new ItemStack(Items.f_42383_);
        // The stack is put one short of the value from m_41776_, so one more point of wear through
        // hurtAndBreak is expected to leave it empty.
        sword.m_41721_(sword.m_41776_() - 1);
        GameApi.hurtAndBreak(sword, 1, player, EquipmentSlot.MAINHAND);
        assertTrue(sword.m_41619_());

        ItemStack stones = new ItemStack(Items.f_42415_, 3);
        // With f_35937_ set, consume leaves all 3 stones; once it is cleared, the same call takes
        // one and leaves 2.
        player.m_150110_().f_35937_ = true;
        GameApi.consume(stones, 1, player);
        assertEquals(3, stones.m_41613_());
        player.m_150110_().f_35937_ = false;
        GameApi.consume(stones, 1, player);
        assertEquals(2, stones.m_41613_());
        assertEquals(4.5, GameApi.blockInteractionRange(player));
    }
}
