package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.CultivationFlightWakes;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The flight wakes the clients draw: each tick a flyer flies, the players around it are told, and
 * their clients add the flyer's position to its wake (see CultivationFlightWakes).
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CultivationFlightPayloads {
    /** Players farther than this from the flyer are not told: 128 blocks, squared. */
    private static final double RANGE_SQUARED = 128.0D * 128.0D;

    private CultivationFlightPayloads() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("flight-1").playToClient(Trail.TYPE, Trail.CODEC, CultivationFlightWakes::handle);
    }

    /** Tells the players in the flyer's level within 128 blocks, the flyer among them, of its wake. */
    public static void send(LivingEntity flyer, int color, float strength) {
        if (!(flyer.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Trail trail = new Trail(level.m_46472_().m_135782_(), flyer.m_19879_(), flyer.m_20148_(), color, strength);
        for (ServerPlayer player : level.m_6907_()) {
            if (!(player instanceof FakePlayer) && player.f_8906_ != null && player.m_20280_(flyer) <= RANGE_SQUARED) {
                PacketDistributor.sendToPlayer(player, trail);
            }
        }
    }

    /**
     * One tick of a flyer's wake: the flyer's dimension, entity id and UUID, the wake's colour
     * (0xRRGGBB) and how strongly it is drawn; a strength of 0 ends the wake, which then fades where
     * it was left.
     */
    public record Trail(ResourceLocation dimension, int entityId, UUID entity, int color, float strength)
            implements CustomPacketPayload {
        public static final Type<Trail> TYPE = new Type<>(new ResourceLocation("immortal_cultivation_mod", "flight_trail"));
        public static final StreamCodec<FriendlyByteBuf, Trail> CODEC = StreamCodec.of((buffer, trail) -> {
            buffer.m_130085_(trail.dimension());
            buffer.m_130130_(trail.entityId());
            buffer.m_130077_(trail.entity());
            buffer.writeInt(trail.color());
            buffer.writeFloat(trail.strength());
        }, buffer -> new Trail(buffer.m_130281_(), buffer.m_130242_(), buffer.m_130259_(), buffer.readInt(),
                buffer.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
