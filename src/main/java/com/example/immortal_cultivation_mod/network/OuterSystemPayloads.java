package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * The outer system's payloads: the bind that starts the client's boot log, the life simulation's
 * actions (see LifeSimulationSystem.handleAction; "open" only asks for the state) and the life's
 * state sent back after each to a player bound to it.
 */
public final class OuterSystemPayloads {
    private OuterSystemPayloads() {
    }

    /** A system of the type, by id, was bound to the player. */
    public record ClientboundSystemBound(String system) implements CustomPacketPayload {
        public static final Type<ClientboundSystemBound> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "system_bound"));
        public static final StreamCodec<FriendlyByteBuf, ClientboundSystemBound> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> buffer.m_130070_(payload.system()),
                        buffer -> new ClientboundSystemBound(buffer.m_130277_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A life simulation action, such as "start", "advance", "choice:ID" or "inherit:ID". */
    public record ServerboundLifeSimulationAction(String action) implements CustomPacketPayload {
        public static final Type<ServerboundLifeSimulationAction> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "life_simulation_action"));
        public static final StreamCodec<FriendlyByteBuf, ServerboundLifeSimulationAction> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> buffer.m_130070_(payload.action()),
                        buffer -> new ServerboundLifeSimulationAction(buffer.m_130277_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The life simulation's state, its "LifeSimulation" tag, after an action. */
    public record ClientboundLifeSimulationState(CompoundTag life) implements CustomPacketPayload {
        public static final Type<ClientboundLifeSimulationState> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "life_simulation_state"));
        public static final StreamCodec<FriendlyByteBuf, ClientboundLifeSimulationState> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> buffer.m_130079_(payload.life()),
                        buffer -> new ClientboundLifeSimulationState(buffer.m_130260_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
