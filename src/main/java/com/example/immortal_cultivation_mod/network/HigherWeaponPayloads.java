package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.SpellVfxClient;
import com.example.immortal_cultivation_mod.effect.ExternalQiVfxShape;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * What the higher weapons and outward Qi show to clients.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HigherWeaponPayloads {
    /** The widest an outward Qi blade is drawn, the same cap its radius has. */
    public static final double MAX_QI_WIDTH = 32.0D;

    private HigherWeaponPayloads() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("higher-weapon-1").playToClient(SkillEffect.TYPE, SkillEffect.CODEC,
                (payload, context) -> context.enqueueWork(() -> SpellVfxClient.skillEffect(payload)));
    }

    /** The visual shapes: the outward Qi blades by stage, and the cone. */
    public enum Visual {
        QI_RISING,
        QI_FALLING,
        QI_LEVEL,
        QI_CONE;

        /** The blade of a release stage (0 rising, 1 falling, 2 level) or the cone. */
        public static Visual qi(int stage, boolean cone) {
            return cone ? QI_CONE : stage == 0 ? QI_RISING : stage == 1 ? QI_FALLING : QI_LEVEL;
        }
    }

    /** A width as sent and drawn: outward Qi never wider than its cap. */
    public static double clampWidth(Visual visual, double width) {
        return Math.min(width, MAX_QI_WIDTH);
    }

    /**
     * One step of a flying blade as its clients draw it: its dimension and shape, where it was and
     * where it is, its radius, the game time of the step, its colour, the sections still active
     * and the blade entity's id. A later step of the same blade replaces the one before; one with
     * no section left clears it.
     */
    public record SkillEffect(ResourceLocation dimension, Visual visual, Vec3 from, Vec3 to, float radius, long time,
            int color, ExternalQiVfxShape.BladeMask mask, int id) implements CustomPacketPayload {
        public static final Type<SkillEffect> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "skill_effect"));
        public static final StreamCodec<FriendlyByteBuf, SkillEffect> CODEC = StreamCodec.of((buffer, payload) -> {
            buffer.m_130085_(payload.dimension());
            buffer.m_130130_(payload.visual().ordinal());
            SpellVfxPayloads.writeVec(buffer, payload.from());
            SpellVfxPayloads.writeVec(buffer, payload.to());
            buffer.writeFloat(payload.radius());
            buffer.writeLong(payload.time());
            buffer.writeInt(payload.color());
            buffer.writeLong(payload.mask().low());
            buffer.writeLong(payload.mask().high());
            buffer.m_130130_(payload.id());
        }, buffer -> new SkillEffect(buffer.m_130281_(), Visual.values()[buffer.m_130242_()],
                SpellVfxPayloads.readVec(buffer), SpellVfxPayloads.readVec(buffer), buffer.readFloat(),
                buffer.readLong(), buffer.readInt(), new ExternalQiVfxShape.BladeMask(buffer.readLong(),
                buffer.readLong()), buffer.m_130242_()));

        /** Whether this is a later step of the same blade. */
        public boolean replaces(SkillEffect earlier) {
            return id == earlier.id && dimension.equals(earlier.dimension);
        }

        /** Whether no section of the blade is left to draw. */
        public boolean emptyBlade() {
            return mask.low() == 0L && mask.high() == 0L;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
