package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.SpellVfxClient;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The spells' native particle effects as their clients start and stop them, and the fortune beams
 * a caster alone sees over the marked entities.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SpellVfxPayloads {
    /** How far from an effect players are told of it. */
    private static final double RANGE = 128.0D;

    private SpellVfxPayloads() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("spell-vfx-1")
                .playToClient(Visual.TYPE, Visual.CODEC,
                        (payload, context) -> context.enqueueWork(() -> SpellVfxClient.visual(payload)))
                .playToClient(BeamMarkers.TYPE, BeamMarkers.CODEC,
                        (payload, context) -> context.enqueueWork(() -> SpellVfxClient.beams(payload)));
    }

    /** Sends the payload to every player of the level within 128 blocks of the place. */
    public static void sendNear(ServerLevel level, Vec3 at, CustomPacketPayload payload) {
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20238_(at) <= RANGE * RANGE) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    static void writeVec(FriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.f_82479_);
        buffer.writeDouble(vec.f_82480_);
        buffer.writeDouble(vec.f_82481_);
    }

    static Vec3 readVec(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /** A native effect and the emitter profile of spell_emitters.json it shows. */
    public enum Kind {
        /** Held on its entity; the stack is the number of layers, 1 to 3. */
        WATER_SHIELD,
        /** The blast of Lingbeng; the stack is its radius in whole blocks. */
        LINGBENG,
        /** Water left on the ground until removed. */
        PUDDLE,
        /** The pressure a dead skeleton leaves behind. */
        PRESSURE;

        /** The profile for the stack: water1 to water3 by a shield's layers. */
        public String profile(int stack) {
            return switch (this) {
                case WATER_SHIELD -> "water" + Math.max(1, Math.min(3, stack));
                case LINGBENG -> "lingbeng";
                case PUDDLE -> "puddle";
                case PRESSURE -> "rage3";
            };
        }
    }

    /**
     * Starts a native effect for lifetime ticks, or with lifetime 0 stops the one of the same kind
     * on the same entity (id -1 for none) and block. The anchor is where it shows when it is on no
     * entity.
     */
    public record Visual(ResourceLocation dimension, Kind kind, int entityId, Vec3 anchor, int stack, int lifetime)
            implements CustomPacketPayload {
        public static final Type<Visual> TYPE = new Type<>(new ResourceLocation("immortal_cultivation_mod", "spell_visual"));
        public static final StreamCodec<FriendlyByteBuf, Visual> CODEC = StreamCodec.of((buffer, payload) -> {
            buffer.m_130085_(payload.dimension());
            buffer.m_130130_(payload.kind().ordinal());
            buffer.m_130130_(payload.entityId());
            writeVec(buffer, payload.anchor());
            buffer.m_130130_(payload.stack());
            buffer.m_130130_(payload.lifetime());
        }, buffer -> new Visual(buffer.m_130281_(), Kind.values()[buffer.m_130242_()], buffer.m_130242_(),
                readVec(buffer), buffer.m_130242_(), buffer.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The entities a caster's fortune sight marks with beams, and for how many ticks. */
    public record BeamMarkers(ResourceLocation dimension, int[] entityIds, int duration) implements CustomPacketPayload {
        public static final Type<BeamMarkers> TYPE = new Type<>(new ResourceLocation("immortal_cultivation_mod", "beam_markers"));
        public static final StreamCodec<FriendlyByteBuf, BeamMarkers> CODEC = StreamCodec.of((buffer, payload) -> {
            buffer.m_130085_(payload.dimension());
            buffer.m_130130_(payload.entityIds().length);
            for (int id : payload.entityIds()) {
                buffer.m_130130_(id);
            }
            buffer.m_130130_(payload.duration());
        }, buffer -> {
            ResourceLocation dimension = buffer.m_130281_();
            int[] ids = new int[buffer.m_130242_()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = buffer.m_130242_();
            }
            return new BeamMarkers(dimension, ids, buffer.m_130242_());
        });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
