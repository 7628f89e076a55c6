/*
 * Carries the debug eye both ways. A client's toggle reaches the server, which, for an operator,
 * stores the switch in the player's persistent data and then sends the eye's page. That page comes
 * back as a Snapshot, which the client hands to ClientData. Both payloads register under version
 * "1", and each Snapshot list travels as a count followed by its components.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.fate.DebugEyeDiagnostics;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The debug eye's payloads: an operator switches their eye on or off, and the server sends the
 * eye's page to the client (see DebugEyeDiagnostics).
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DebugEyePayloads {
    private DebugEyePayloads() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The client stores the snapshot through enqueueWork, so ClientData changes on the game
        // thread and not inside the network handler itself.
        event.registrar("1").playToClient(Snapshot.TYPE, Snapshot.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientData.setDebugEye(payload)));
        event.registrar("1").playToServer(ServerboundToggle.TYPE, ServerboundToggle.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Only an operator may switch the eye; anyone else's request changes nothing.
                    if (context.player() instanceof ServerPlayer player && player.m_20310_(2)) {
                        // This key is the one ModPayloads.isDebugEyeEnabled reads. That check also
                        // tests the operator level again, so a stored true counts only while the
                        // player is still an operator.
                        player.getPersistentData().m_128379_("ImmortalCultivationDebugEyeEnabled", payload.enabled());
                        // The page is sent after every accepted switch, on or off, so the client's
                        // view is refreshed at once.
                        DebugEyeDiagnostics.send(player);
                    }
                }));
    }

    /** The eye's page at a server tick: the luck rows and the logged events, each a translated row. */
    public record Snapshot(long tick, List<Component> luck, List<Component> events) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "debug_eye_snapshot"));
        /**
         * The codec writes the tick, then the luck rows, then the event rows. The reader gets the
         * same order because Java evaluates constructor arguments left to right, so changing the
         * order on one side only would swap the two lists.
         */
        public static final StreamCodec<FriendlyByteBuf, Snapshot> STREAM_CODEC = StreamCodec.of((buffer, payload) -> {
            buffer.writeLong(payload.tick());
            writeRows(buffer, payload.luck());
            writeRows(buffer, payload.events());
        }, buffer -> new Snapshot(buffer.readLong(), readRows(buffer), readRows(buffer)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** An operator's switch of their eye. */
    public record ServerboundToggle(boolean enabled) implements CustomPacketPayload {
        public static final Type<ServerboundToggle> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "debug_eye_toggle"));
        /**
         * One boolean each way; true asks for the eye to be switched on.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundToggle> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> buffer.writeBoolean(payload.enabled()), buffer -> new ServerboundToggle(buffer.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Writes the count first, then each component. Two rows go out as 2 followed by the two
     * components, and an empty list goes out as just 0.
     */
    private static void writeRows(FriendlyByteBuf buffer, List<Component> rows) {
        buffer.m_130130_(rows.size());
        rows.forEach(buffer::m_130083_);
    }

    /**
     * Mirrors writeRows: it reads the count, then exactly that many components. A count of 0 gives
     * an empty list.
     */
    private static List<Component> readRows(FriendlyByteBuf buffer) {
        int size = buffer.m_130242_();
        List<Component> rows = new ArrayList<>(size);
        for (int i = 0; i < size; i++) rows.add(buffer.m_130238_());
        return rows;
    }
}
