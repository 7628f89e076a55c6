package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.event.ServerEvents;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Realm pressure (威压). While it is on, every being of a lower stage than the caster's within the
 * field's sphere around the caster is suppressed (slowed and pinned down). The field grows with
 * the caster's stage, from 12 blocks at early Qi Refining to 64 at the last stage; mortals have
 * none. It costs 2% of the caster's maximum Qi when switched on and each second after, unless it
 * was granted for a time.
 */
public final class Weiya {
    private static final double FIRST_RADIUS = 12.0D;
    private static final double MAX_RADIUS = 64.0D;
    private static final int TOP_STAGE = CultivationLevels.getStageIndex("渡劫后期");
    /** The caster's effect is renewed every tick with this duration. */
    private static final int EFFECT_REFRESH_TICKS = 40;
    /** A suppressed being is free again this long after it leaves the field. */
    private static final int SUPPRESSED_TICKS = 20;
    /** The end tick of a pressure switched on with toggle, which runs until stopped. */
    private static final long UNTIMED = Long.MAX_VALUE;

    /** Casters with pressure on, by UUID, to the game tick their pressure ends. */
    private static final Map<UUID, Long> ACTIVE = new HashMap<>();

    private Weiya() {
    }

    /** The field's radius at the stage: 0 for mortals. */
    public static double radius(String cultivationLevel) {
        return radiusForStage(CultivationLevels.getStageIndex(cultivationLevel));
    }

    /**
     * 0 up to stage 0, then rising in even steps from 12 blocks at stage 1 to 64 at the top stage,
     * and no further above it.
     */
    public static double radiusForStage(int stage) {
        if (stage <= 0) {
            return 0.0D;
        }
        return FIRST_RADIUS + (MAX_RADIUS - FIRST_RADIUS) * (Math.min(stage, TOP_STAGE) - 1) / (TOP_STAGE - 1);
    }

    /** 2% of the maximum Qi, rounded up, at least 1. */
    public static int qiCostPerSecond(ModAttachments.CultivationData data) {
        int maxQi = CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus();
        return Math.max(1, (int) Math.ceil(maxQi * 0.02D));
    }

    /**
     * Suppresses every living being of a lower stage than the level within the field's exact
     * sphere around the middle of the block's floor, where one stands.
     */
    public static void applyAmbientPressure(ServerLevel level, BlockPos origin, String cultivationLevel) {
        press(level, Vec3.m_82539_(origin), cultivationLevel, null);
    }

    /**
     * Switches the caster's pressure off, or on for its first second's Qi. Refused to mortals and
     * to a caster who cannot pay. Returns true when it switched.
     */
    public static boolean toggle(ServerPlayer player) {
        if (ACTIVE.remove(player.m_20148_()) != null) {
            stop(player);
            return true;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (radius(data.cultivationLevel()) <= 0.0D) {
            return false;
        }
        if (!ServerEvents.spendSpellQiOrBlood(player, data, qiCostPerSecond(data))) {
            player.m_213846_(Component.m_237115_("message.immortal_cultivation_mod.not_enough_qi"));
            return false;
        }
        ACTIVE.put(player.m_20148_(), UNTIMED);
        pressAround(player);
        ServerEvents.syncPlayerData(player);
        return true;
    }

    /**
     * Grants pressure for the ticks without spending Qi; a running timer is lengthened, and a
     * toggled pressure becomes a timed one, which ends with its time.
     */
    public static void activateTimed(ServerPlayer player, int durationTicks) {
        if (radius(ModAttachments.getData(player).cultivationLevel()) <= 0.0D) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        long current = ACTIVE.getOrDefault(player.m_20148_(), UNTIMED);
        long start = current == UNTIMED ? now : Math.max(now, current);
        ACTIVE.put(player.m_20148_(), start + Math.max(1, durationTicks));
        pressAround(player);
        ServerEvents.syncPlayerData(player);
    }

    /**
     * Runs each tick of the caster: ends a dead caster's, a mortal's or a run-out pressure, else
     * presses and, each second of a toggled pressure, pays for it or ends for want of Qi.
     */
    public static void tick(ServerPlayer player) {
        Long until = ACTIVE.get(player.m_20148_());
        if (until == null) {
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!player.m_6084_() || player.m_9236_().m_46467_() >= until
                || radius(data.cultivationLevel()) <= 0.0D) {
            stop(player);
            return;
        }
        pressAround(player);
        if (until == UNTIMED && player.f_19797_ % 20 == 0) {
            if (!ServerEvents.spendSustainedQiOrBlood(player, data, qiCostPerSecond(data))) {
                stop(player);
                player.m_213846_(Component.m_237115_("message.immortal_cultivation_mod.not_enough_qi"));
                return;
            }
            ServerEvents.syncPlayerData(player);
        }
    }

    /** Ends the caster's pressure; the beings it suppressed are free once their effect runs out. */
    public static void clear(ServerPlayer player) {
        ACTIVE.remove(player.m_20148_());
        player.m_21195_(ModEffects.WEIYA.get());
    }

    /**
     * The height where rain stops in the column at x, z: the top of the field's dome there, or
     * negative infinity outside the field or without one.
     */
    public static double rainCeiling(Vec3 center, double radius, double x, double z) {
        double dx = x - center.f_82479_;
        double dz = z - center.f_82481_;
        double height = radius * radius - dx * dx - dz * dz;
        return radius > 0.0D && height >= 0.0D ? center.f_82480_ + Math.sqrt(height) : Double.NEGATIVE_INFINITY;
    }

    private static void stop(ServerPlayer player) {
        clear(player);
        ServerEvents.syncPlayerData(player);
    }

    /** Renews the caster's effect, whose amplifier is the stage, and presses around the caster. */
    private static void pressAround(ServerPlayer player) {
        String level = ModAttachments.getData(player).cultivationLevel();
        player.m_7292_(new MobEffectInstance(ModEffects.WEIYA.get(), EFFECT_REFRESH_TICKS,
                CultivationLevels.getStageIndex(level), false, false, true));
        press(player.m_284548_(), player.m_20182_(), level, player);
    }

    private static void press(ServerLevel level, Vec3 center, String cultivationLevel, Entity caster) {
        double radius = radius(cultivationLevel);
        if (radius <= 0.0D) {
            return;
        }
        int stage = CultivationLevels.getStageIndex(cultivationLevel);
        // The box only narrows the search; the distance check keeps the exact sphere.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius),
                candidate -> candidate != caster && candidate.m_6084_()
                        && candidate.m_20238_(center) <= radius * radius && stage(candidate) < stage)) {
            target.m_147207_(new MobEffectInstance(ModEffects.WEIYA_SUPPRESSED.get(), SUPPRESSED_TICKS, 0,
                    false, true, true), caster);
        }
    }

    /** A player's or an NPC cultivator's stage; any other being is mortal. */
    private static int stage(LivingEntity entity) {
        if (entity instanceof Player player) {
            return CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel());
        }
        if (entity instanceof CultivationNpc npc) {
            return CultivationLevels.getStageIndex(npc.npcRealm());
        }
        return 0;
    }
}
