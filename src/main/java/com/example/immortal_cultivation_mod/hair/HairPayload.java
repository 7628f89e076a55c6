/*
 * Carries a hair styling request from client to server and applies it on the server. The
 * registered handler accepts a request only when the player's open menu is a HairMenu whose id
 * equals the menu field and apply succeeds. It then records a hair_saved observation for server
 * players and calls m_6915_ on the player.
 */
package com.example.immortal_cultivation_mod.hair;

import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public record HairPayload(int menu, int style, int color, int helmet, boolean saveColor) implements CustomPacketPayload {
    public static final Type<HairPayload> TYPE = new Type<>(new ResourceLocation("immortal_cultivation_mod", "hair_apply"));
    /**
     * The reader must take fields in the writer's order: menu, style, color, helmet, saveColor.
     * Color is written with writeInt, so any 32-bit value arrives and apply decides whether it is
     * valid.
     */
    public static final StreamCodec<FriendlyByteBuf, HairPayload> CODEC = StreamCodec.of(
            (b, p) -> { b.m_130130_(p.menu); b.m_130130_(p.style); b.writeInt(p.color); b.m_130130_(p.helmet); b.writeBoolean(p.saveColor); },
            b -> new HairPayload(b.m_130242_(), b.m_130242_(), b.readInt(), b.m_130242_(), b.readBoolean()));

    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    @Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class HairPayloadRegistration {
        @SubscribeEvent public static void register(RegisterPayloadHandlersEvent e) {
            // The work is queued through enqueueWork instead of running inline, and a request for
            // a menu id that is no longer open does nothing.
            e.registrar("1").playToServer(TYPE, CODEC, (p, c) -> c.enqueueWork(() -> { Player player = c.player(); if (player.f_36096_ instanceof HairMenu m && m.f_38840_ == p.menu && m.apply(player, p.style, p.color, p.helmet, p.saveColor)) { if (player instanceof ServerPlayer server) DaoGuidanceObservations.record(server, "hair_saved"); player.m_6915_(); } }));
        }
    }
}
