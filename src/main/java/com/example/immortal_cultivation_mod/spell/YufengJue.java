package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.event.ServerEvents;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Abilities;

/**
 * 御风诀: the wind carries the caster, who flies as long as the art holds, marked by the YUFENG_JUE
 * effect. Cast, it costs QI_PER_SECOND at once and every second after; a timed flight (from a
 * talisman) costs nothing and needs no realm. When it ends the player lands as any other walker,
 * unless creative, spectating or a Golden Core's own flight keeps them flying.
 */
public final class YufengJue {
    private static final String SPELL_ID = "yufeng_jue";
    /** The wind riding of an NPC costs the same. */
    public static final int QI_PER_SECOND = 30;
    /** The effect is refreshed every tick with this duration, so it lapses once ticking stops. */
    private static final int EFFECT_REFRESH_TICKS = 40;

    private static final Set<UUID> ACTIVE = new HashSet<>();
    private static final Map<UUID, Long> TIMED_UNTIL = new HashMap<>();

    private YufengJue() {
    }

    /**
     * Casts the art, or ends it while it holds (a timed flight too). True when it was ended or
     * started; false when the caster's stage is too low or the Qi is short.
     */
    public static boolean toggle(ServerPlayer player) {
        if (ACTIVE.contains(player.m_20148_())) {
            stop(player);
            return true;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!ModSpells.meetsRequirement(data.cultivationLevel(), ModSpells.get(SPELL_ID))) {
            return false;
        }
        if (!ServerEvents.spendSpellQiOrBlood(player, data, QI_PER_SECOND)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.not_enough_qi"), true);
            return false;
        }
        ACTIVE.add(player.m_20148_());
        TIMED_UNTIL.remove(player.m_20148_());
        carry(player, true);
        ServerEvents.syncPlayerData(player);
        return true;
    }

    /**
     * Flies the player for the ticks given at no cost, stacking onto a timed flight still running;
     * a cast flight then stops paying. Durations of 0 or less count as 1 tick.
     */
    public static void activateTimed(ServerPlayer player, int durationTicks) {
        UUID id = player.m_20148_();
        long now = player.m_9236_().m_46467_();
        ACTIVE.add(id);
        TIMED_UNTIL.put(id, Math.max(now, TIMED_UNTIL.getOrDefault(id, now)) + Math.max(1, durationTicks));
        carry(player, true);
    }

    public static boolean isActive(ServerPlayer player) {
        return ACTIVE.contains(player.m_20148_());
    }

    /**
     * Each tick of a flying player: the flight ends with death or its time, or when a cast flight
     * can no longer be paid; otherwise it goes on.
     */
    public static void tick(ServerPlayer player) {
        UUID id = player.m_20148_();
        if (!ACTIVE.contains(id)) {
            return;
        }
        Long timedUntil = TIMED_UNTIL.get(id);
        if (!player.m_6084_() || (timedUntil != null && player.m_9236_().m_46467_() >= timedUntil)) {
            stop(player);
            return;
        }
        if (timedUntil == null && player.f_19797_ % 20 == 0) {
            if (!ServerEvents.spendSustainedQiOrBlood(player, ModAttachments.getData(player), QI_PER_SECOND)) {
                stop(player);
                player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.not_enough_qi"), true);
                return;
            }
            ServerEvents.syncPlayerData(player);
        }
        carry(player, false);
    }

    public static void clear(ServerPlayer player) {
        UUID id = player.m_20148_();
        boolean active = ACTIVE.remove(id);
        TIMED_UNTIL.remove(id);
        player.m_21195_(ModEffects.YUFENG_JUE.get());
        Abilities abilities = player.m_150110_();
        if (active && !player.m_7500_() && !player.m_5833_() && !JindanCreativeFlight.canFly(player)) {
            abilities.f_35936_ = false;
            abilities.f_35935_ = false;
            player.m_6885_();
        }
    }

    private static void stop(ServerPlayer player) {
        clear(player);
        ServerEvents.syncPlayerData(player);
    }

    /** Marks the flight and lets the player fly; taking off lifts them into the air at once. */
    private static void carry(ServerPlayer player, boolean takeOff) {
        player.m_7292_(new MobEffectInstance(ModEffects.YUFENG_JUE.get(), EFFECT_REFRESH_TICKS, 0, false, false, true));
        Abilities abilities = player.m_150110_();
        if (!abilities.f_35936_ || (takeOff && !abilities.f_35935_)) {
            abilities.f_35936_ = true;
            abilities.f_35935_ |= takeOff;
            player.m_6885_();
        }
    }
}
