package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.SpellVfxClient;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A spell's ribbons for its clients to draw (see SpellRibbonShapes): the spell, where and which
 * way it goes, the entity it follows (-1 for none), for how many ticks, and its scale (a shield's
 * or domain's radius, 1 for a spell drawn at its own size).
 */
public record SpellRibbonPayload(ResourceLocation dimension, String spell, Vec3 origin, Vec3 direction, int entityId,
        int duration, float scale) implements CustomPacketPayload {
    public static final Type<SpellRibbonPayload> TYPE = new Type<>(new ResourceLocation("immortal_cultivation_mod", "spell_ribbon"));
    public static final StreamCodec<FriendlyByteBuf, SpellRibbonPayload> CODEC = StreamCodec.of((buffer, payload) -> {
        buffer.m_130085_(payload.dimension());
        buffer.m_130070_(payload.spell());
        SpellVfxPayloads.writeVec(buffer, payload.origin());
        SpellVfxPayloads.writeVec(buffer, payload.direction());
        buffer.m_130130_(payload.entityId());
        buffer.m_130130_(payload.duration());
        buffer.writeFloat(payload.scale());
    }, buffer -> new SpellRibbonPayload(buffer.m_130281_(), buffer.m_130277_(), SpellVfxPayloads.readVec(buffer),
            SpellVfxPayloads.readVec(buffer), buffer.m_130242_(), buffer.m_130242_(), buffer.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    @Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            event.registrar("1").playToClient(TYPE, CODEC,
                    (payload, context) -> context.enqueueWork(() -> SpellVfxClient.ribbon(payload)));
        }
    }
}
