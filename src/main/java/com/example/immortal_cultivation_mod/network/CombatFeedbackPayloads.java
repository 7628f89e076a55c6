package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.CombatFeedbackClient;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The combat feedback the server sends to the clients near it: a confirmed hit, a shield block, a
 * landing and the two contacts of a dash (see CombatFeedbackEvents).
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CombatFeedbackPayloads {
    /** The injury bits a client knows: blood, burn, frost, electric, magic and weak Qi. */
    public static final int KNOWN_INJURY_FLAGS = 1 | 2 | 4 | 8 | 16 | 0x40;

    private CombatFeedbackPayloads() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("combat-feedback-1").playToClient(Effect.TYPE, Effect.STREAM_CODEC,
                CombatFeedbackClient::handle);
    }

    /** What happened. */
    public enum Kind {
        HIT,
        SHIELD_BLOCK,
        LANDING,
        DASH_START,
        DASH_STOP
    }

    /**
     * One piece of feedback in a dimension: the entity it happened to, where, the way it travels,
     * its intensity from 0 to 1, the injury bits of a hit and how many ticks it plays. Injury bits
     * a client does not know are dropped on reading.
     */
    public record Effect(ResourceLocation dimension, Kind kind, int entityId, Vec3 position, Vec3 direction,
            float intensity, int injuryFlags, int ticks) implements CustomPacketPayload {
        public static final Type<Effect> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "combat_feedback"));
        public static final StreamCodec<FriendlyByteBuf, Effect> STREAM_CODEC = StreamCodec.of((buffer, effect) -> {
            buffer.m_130085_(effect.dimension());
            buffer.m_130130_(effect.kind().ordinal());
            buffer.m_130130_(effect.entityId());
            writeVec(buffer, effect.position());
            writeVec(buffer, effect.direction());
            buffer.writeFloat(effect.intensity());
            buffer.m_130130_(effect.injuryFlags());
            buffer.m_130130_(effect.ticks());
        }, buffer -> new Effect(buffer.m_130281_(), Kind.values()[buffer.m_130242_()], buffer.m_130242_(),
                readVec(buffer), readVec(buffer), buffer.readFloat(), buffer.m_130242_() & KNOWN_INJURY_FLAGS,
                buffer.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private static void writeVec(FriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.f_82479_);
        buffer.writeDouble(vec.f_82480_);
        buffer.writeDouble(vec.f_82481_);
    }

    private static Vec3 readVec(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }
}
