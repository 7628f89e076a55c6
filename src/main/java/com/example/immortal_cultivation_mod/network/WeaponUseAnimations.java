/*
 * Maps each HigherWeaponSpec to one of six weapon families. It sends the user's entity id with the
 * family's packet id to every player in the user's server level, and clients hand it to
 * ClientPayloadHandlers.handleWeaponUse. fromPacket turns a received id back into its family, so
 * packet ids must stay unique within Type. Nothing is sent for an entity whose level is not a
 * ServerLevel.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.ClientPayloadHandlers;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;
import com.example.immortal_cultivation_mod.item.HigherWeaponSpec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The player skill clips of the higher weapons, one per weapon family, each sent by its packet id
 * and played from {@code player_animation/weapon_skills.json}.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class WeaponUseAnimations {
    private WeaponUseAnimations() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("weapon-use-1").playToClient(ClientboundWeaponUsePayload.TYPE,
                ClientboundWeaponUsePayload.STREAM_CODEC, ClientPayloadHandlers::handleWeaponUse);
    }

    /** Shows every player in the level the user's skill clip for the weapon. */
    public static void send(LivingEntity user, HigherWeaponSpec spec) {
        // Only a server level is sent from; called on a client-side entity, this does nothing.
        if (user.m_9236_() instanceof ServerLevel level) {
            var payload = new ClientboundWeaponUsePayload(user.m_19879_(), type(spec).packetId);
            // Unlike SpellVfxPayloads.sendNear, there is no distance check: the whole level's
            // player list gets the clip. The cast to ServerPlayer rests on that list coming from a
            // ServerLevel.
            level.m_6907_().forEach(player -> PacketDistributor.sendToPlayer((ServerPlayer) player, payload));
        }
    }

    /** The entity that used its weapon's skill, and the family's packet id. */
    public record ClientboundWeaponUsePayload(int entityId, int packetId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClientboundWeaponUsePayload> TYPE =
                new CustomPacketPayload.Type<>(new ResourceLocation("immortal_cultivation_mod", "weapon_use"));
        public static final StreamCodec<FriendlyByteBuf, ClientboundWeaponUsePayload> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    // Entity id first, packet id second, and the reader takes them in the same
                    // order.
                    buffer.m_130130_(payload.entityId());
                    buffer.m_130130_(payload.packetId());
                }, buffer -> new ClientboundWeaponUsePayload(buffer.m_130242_(), buffer.m_130242_()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A weapon family: its packet id and the name of its skill clip. */
    public enum Type {
        /**
         * These packet ids, not the ordinals, are what goes over the wire and what fromPacket
         * searches for. Reordering the constants is harmless, but two families sharing an id would
         * make fromPacket always return the first of them.
         */
        SWORD(0, "skill_sword"),
        WHIP(1, "skill_whip"),
        HOOK(2, "skill_hook"),
        FAN(3, "skill_fan"),
        HALBERD(4, "skill_halberd"),
        SABER(5, "skill_saber");

        public final int packetId;
        public final String clip;

        Type(int packetId, String clip) {
            this.packetId = packetId;
            this.clip = clip;
        }
    }

    /** The family a packet names. */
    public static Type fromPacket(int packetId) {
        // A linear search over the six families. An id with no family, such as 6, throws
        // IllegalArgumentException rather than returning null, so a caller must not pass unchecked
        // ids.
        for (Type type : Type.values()) {
            if (type.packetId == packetId) {
                return type;
            }
        }
        throw new IllegalArgumentException("No weapon animation with packet id " + packetId);
    }

    /** The family of a higher weapon. */
    public static Type type(HigherWeaponSpec spec) {
        // A switch expression with no default compiles only while it covers every HigherWeaponSpec
        // constant, so a new weapon cannot be added without giving it a family here. Both the jian
        // and the seven-star sword share SWORD.
        return switch (spec) {
            case BLACK_IRON_JIAN, SEVEN_STAR_SWORD -> Type.SWORD;
            case SPIRIT_SILK_WHIP -> Type.WHIP;
            case SOUL_HOOK -> Type.HOOK;
            case WIND_FEATHER_FAN -> Type.FAN;
            case MOON_CRESCENT_HALBERD -> Type.HALBERD;
            case FLAME_PATTERN_DAO -> Type.SABER;
        };
    }
}
