/*
 * Checks that the Guanyun Shu scroll is in a creative tab and that using it teaches the spell only
 * to a player at the spell's required cultivation level. Each reader is a new ServerPlayer joined
 * through an embedded connection, given a level and handed the scroll; use then runs the item and
 * one server step. The first reader learns the spell and the scroll is used up; a mortal learns
 * nothing and keeps it.
 */
package com.example.immortal_cultivation_mod.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class FateSpellScrollTest {
    /**
     * The player is added to the server's list through a Connection bound to an EmbeddedChannel,
     * so it can join without a network; the level is set before the scroll goes into the main
     * hand.
     */
    private static ServerPlayer join(StandInLauncher host, String level) {
        ServerPlayer player = new ServerPlayer(host.server, host.server.m_129783_(),
                new GameProfile(UUID.randomUUID(), "reader"));
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        host.server.m_6846_().m_11261_(connection, player);
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel(level));
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(FateSpellScrollItems.GUANYUN_SHU_SCROLL.get()));
        return player;
    }

    private static void use(StandInLauncher host, ServerPlayer player) {
        // The scroll is used from the main hand, then the server makes one m_5705_ call before the
        // asserts read the result.
        player.f_8941_.m_6261_(player, player.m_9236_(), player.m_21205_(), InteractionHand.MAIN_HAND);
        host.server.m_5705_(() -> true);
    }

    @Test
    void usingAScrollTeachesItsSpellAndUsesUpTheScrollOnlyWhenTheRealmIsHighEnough() {
        StandInLauncher host = StandInLauncher.start();
        // The scroll must appear in at least one creative tab's list of stacks.
        assertTrue(host.creativeTabs.values().stream().flatMap(java.util.List::stream)
                .anyMatch(stack -> stack.m_150930_(FateSpellScrollItems.GUANYUN_SHU_SCROLL.get())));
        // The reader is given exactly the spell's required level, the lowest that should pass.
        String required = ModSpells.get(FateSpellScrollItems.GUANYUN_SHU).requiredLevel();

        ServerPlayer reader = join(host, required);
        use(host, reader);
        assertTrue(ModAttachments.getData(reader).knownSpells().contains(FateSpellScrollItems.GUANYUN_SHU));
        assertTrue(reader.m_21205_().m_41619_());

        ServerPlayer novice = join(host, CultivationLevels.MORTAL);
        use(host, novice);
        assertFalse(ModAttachments.getData(novice).knownSpells().contains(FateSpellScrollItems.GUANYUN_SHU));
        // The mortal's scroll stays a single stack of 1, untouched.
        assertEquals(1, novice.m_21205_().m_41613_());
    }
}
