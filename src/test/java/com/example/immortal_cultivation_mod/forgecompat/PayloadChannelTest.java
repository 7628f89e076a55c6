/*
 * Registers a server-bound and a client-bound payload, each with its own codec and handler, on one
 * registrar and sends through PacketDistributor. The handlers fill plain lists, so the asserts can
 * compare what arrived with what was sent and see which side ran. A last send checks that a
 * payload is only handled on the side it was registered for.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class PayloadChannelTest {
    /**
     * Its three fields are written and read by the codec below in the order text, count, flag.
     */
    record Ping(String text, int count, boolean flag) implements CustomPacketPayload {
        static final Type<Ping> TO_SERVER = new Type<>(new ResourceLocation("immortal_cultivation_mod", "test_ping"));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TO_SERVER;
        }
    }

    record Pong(int count) implements CustomPacketPayload {
        static final Type<Pong> TO_CLIENT = new Type<>(new ResourceLocation("immortal_cultivation_mod", "test_pong"));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TO_CLIENT;
        }
    }

    @Test
    void sentPayloadsReachTheHandlerOfTheReceivingSideDecodedEqual() {
        StandInLauncher host = StandInLauncher.start();
        List<Ping> pings = new ArrayList<>();
        List<Player> senders = new ArrayList<>();
        List<Pong> pongs = new ArrayList<>();
        // Each codec's writer and reader must handle the fields in the same order, or the decoded
        // record would not equal the sent one; the server handler records the payload and
        // context.player() inside enqueueWork.
        new RegisterPayloadHandlersEvent().registrar("test")
                .playToServer(Ping.TO_SERVER, StreamCodec.of(
                        (FriendlyByteBuf b, Ping p) -> { b.m_130070_(p.text()); b.m_130130_(p.count()); b.writeBoolean(p.flag()); },
                        b -> new Ping(b.m_130277_(), b.m_130242_(), b.readBoolean())),
                        (p, context) -> context.enqueueWork(() -> { pings.add(p); senders.add(context.player()); }))
                .playToClient(Pong.TO_CLIENT, StreamCodec.of(
                        (FriendlyByteBuf b, Pong p) -> b.writeInt(p.count()), b -> new Pong(b.readInt())),
                        (p, context) -> pongs.add(p));

        // The text is outside ASCII and the count is larger than one byte holds, so the codec has
        // to carry both in full.
        Ping ping = new Ping("灵气", 300, true);
        PacketDistributor.sendToServer(ping);
        // A negative count goes through writeInt and readInt unchanged, so Pong(-7) compares equal
        // on arrival.
        PacketDistributor.sendToPlayer(host.player, new Pong(-7));

        assertEquals(List.of(ping), pings);
        // The sender the server handler saw is the host's own player, the one that sent the ping.
        assertSame(host.player, senders.get(0));
        assertEquals(List.of(new Pong(-7)), pongs);

        // A payload registered for the server does not run when it reaches the client.
        PacketDistributor.sendToPlayer(host.player, ping);
        // The ping sent toward the client reached no handler, so each list still holds only its
        // first entry.
        assertEquals(1, pings.size());
        assertTrue(pongs.size() == 1);
    }
}
