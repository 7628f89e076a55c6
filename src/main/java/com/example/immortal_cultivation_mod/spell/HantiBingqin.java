package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.event.ServerEvents;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

/**
 * 寒体冰沁, the cold body method: its cultivator may glide on frost. The glide is no flight the game
 * grants: in the air the player is carried the way they look at GLIDE_SPEED and sinks at most
 * GLIDE_SINK a tick, taking no fall damage, marked by the FROST_FLIGHT effect. It costs
 * QI_PER_SECOND at once and every second after, and needs the method to be the active one. When it
 * ends in the air, a short slow fall brings the player down.
 */
public final class HantiBingqin {
    private static final int QI_PER_SECOND = 20;
    /** Blocks per tick along the look, about the speed of a sprint-jump. */
    private static final double GLIDE_SPEED = 0.6D;
    /** Blocks per tick. */
    private static final double GLIDE_SINK = 0.04D;
    /** The effect is refreshed every tick with this duration, so it lapses once ticking stops. */
    private static final int EFFECT_REFRESH_TICKS = 40;
    /** Three seconds of slow falling after a glide ends in the air. */
    private static final int LANDING_TICKS = 60;

    private static final Set<UUID> GLIDING = new HashSet<>();

    private HantiBingqin() {
    }

    /**
     * Starts the glide, or ends it while it runs. True when it was ended or started; false when
     * the cold body method is not the active one or the Qi is short.
     */
    public static boolean toggleFrostFlight(ServerPlayer player) {
        if (GLIDING.contains(player.m_20148_())) {
            stop(player);
            return true;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isHantiBingqin(data.activeCultivationMethod())) {
            return false;
        }
        if (!ServerEvents.spendSpellQiOrBlood(player, data, QI_PER_SECOND)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.not_enough_qi"), true);
            return false;
        }
        GLIDING.add(player.m_20148_());
        glide(player);
        ServerEvents.syncPlayerData(player);
        return true;
    }

    /**
     * Each tick of a gliding player: the glide ends with death, a change of method or Qi that can
     * no longer pay the next second; otherwise it carries the player on.
     */
    public static void tick(ServerPlayer player) {
        if (!GLIDING.contains(player.m_20148_())) {
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!player.m_6084_() || !CultivationMethods.isHantiBingqin(data.activeCultivationMethod())) {
            stop(player);
            return;
        }
        if (player.f_19797_ % 20 == 0) {
            if (!ServerEvents.spendSustainedQiOrBlood(player, data, QI_PER_SECOND)) {
                stop(player);
                player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.not_enough_qi"), true);
                return;
            }
            ServerEvents.syncPlayerData(player);
        }
        glide(player);
    }

    public static void clear(ServerPlayer player) {
        boolean gliding = GLIDING.remove(player.m_20148_());
        player.m_21195_(ModEffects.FROST_FLIGHT.get());
        if (gliding && !player.m_20096_()) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, LANDING_TICKS, 0, false, false, true));
        }
    }

    private static void stop(ServerPlayer player) {
        clear(player);
        ServerEvents.syncPlayerData(player);
    }

    /**
     * Marks the glide and, in the air and not flying otherwise, sets the player's motion: the look's
     * horizontal direction at GLIDE_SPEED, falling no faster than GLIDE_SINK. The motion is sent to
     * the player's client, which moves the player.
     */
    private static void glide(ServerPlayer player) {
        player.m_7292_(new MobEffectInstance(ModEffects.FROST_FLIGHT.get(), EFFECT_REFRESH_TICKS, 0, false, false, true));
        if (player.m_20096_() || player.m_150110_().f_35935_) {
            return;
        }
        Vec3 look = player.m_20154_();
        Vec3 heading = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        heading = heading.m_82556_() < 1.0E-4D ? Vec3.f_82478_ : heading.m_82541_().m_82490_(GLIDE_SPEED);
        player.m_20334_(heading.f_82479_, Math.max(player.m_20184_().f_82480_, -GLIDE_SINK), heading.f_82481_);
        player.f_19789_ = 0.0F;
        player.f_19864_ = true;
    }
}
