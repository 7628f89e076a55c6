/*
 * Seals a target by applying the spirit seal effect for a time cut short by the realm gap. While a
 * player carries the effect, this class raises its spell and sustain qi costs, lowers its natural
 * regeneration, and breaks or flares the seal when qi is spent. apply marks the target with a
 * persistent-data flag. tick, called per entity, keeps that flag in step with the effect and uses
 * the flag's change from true to false to emit the break burst once. The particle helpers draw
 * around a chest point derived from the entity's height and width.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Applies the spirit seal effect, shortened when the target's realm is above the caster's, and
 * adjusts qi costs and natural qi regeneration while a player is sealed.
 */
public final class SpiritSealSystem {
    private static final int FULL_DURATION_TICKS = 300;
    private static final int RESISTED_DURATION_TICKS = 160;
    private static final int HEAVILY_RESISTED_DURATION_TICKS = 60;
    /**
     * Persistent-data flag recording that the seal was active at the last check, so tick can tell
     * when it has just ended.
     */
    private static final String ACTIVE_TAG = "immortal_cultivation_mod:spirit_seal_active";
    private static final DustParticleOptions DARK_GOLD = new DustParticleOptions(
            new Vector3f(0.53F, 0.36F, 0.08F), 0.85F);
    private static final DustParticleOptions CRACK_GOLD = new DustParticleOptions(
            new Vector3f(0.95F, 0.7F, 0.18F), 0.75F);

    private SpiritSealSystem() {
    }

    public static void apply(LivingEntity caster, LivingEntity target) {
        // Positive when the target's realm is above the caster's. For example, target 3 and caster
        // 1 give 2 and the 60-tick duration, a gap of 1 gives 160, and an equal or lower target
        // gets the full 300.
        int disparity = realm(target) - realm(caster);
        int duration = disparity >= 2
                ? HEAVILY_RESISTED_DURATION_TICKS
                : disparity == 1 ? RESISTED_DURATION_TICKS : FULL_DURATION_TICKS;
        // When this call returns false, no flag, interruption or particles follow.
        if (!target.m_147207_(new MobEffectInstance(ModEffects.SPIRIT_SEAL.get(), duration,
                0, false, true, false), caster)) {
            return;
        }
        // Setting the flag here lets tick emit the break burst even if the seal is removed before
        // tick next sees it active.
        target.getPersistentData().m_128379_(ACTIVE_TAG, true);
        if (target instanceof ServerPlayer player) {
            // A sealed target's pending cast is cut off through the matching player or NPC call.
            CombatStateManager.interruptSpellPreparation(player);
        } else if (target instanceof CultivationNpc npc) {
            npc.endNpcCast();
        }
        if (target.m_9236_() instanceof ServerLevel level) {
            emitSeal(level, target, true);
        }
    }

    public static int adjustSpellQiCost(Player player, int cost) {
        // Negative costs clamp to 0, and sealed players pay 30% more, e.g. 10 becomes 13.
        return player.m_21023_(ModEffects.SPIRIT_SEAL.get())
                ? net.minecraft.util.Mth.m_14165_(Math.max(0, cost) * 1.3D)
                : Math.max(0, cost);
    }

    public static int adjustSustainQiCost(Player player, int cost) {
        // Same pattern as the spell cost with a 20% surcharge, e.g. 10 becomes 12.
        return player.m_21023_(ModEffects.SPIRIT_SEAL.get())
                ? net.minecraft.util.Mth.m_14165_(Math.max(0, cost) * 1.2D)
                : Math.max(0, cost);
    }

    public static int adjustNaturalQiRegen(Player player, int amount) {
        // Sealed players keep 30% of natural regeneration, e.g. 10 becomes 3, and the outer max
        // keeps the result non-negative.
        return player.m_21023_(ModEffects.SPIRIT_SEAL.get())
                ? Math.max(0, net.minecraft.util.Mth.m_14107_(Math.max(0, amount) * 0.30D))
                : Math.max(0, amount);
    }

    /**
     * Spending at least a quarter of the player's maximum qi in a single spend breaks the seal;
     * smaller spends make the seal flare instead.
     */
    public static void onQiSpent(Player player, int amount) {
        if (!player.m_21023_(ModEffects.SPIRIT_SEAL.get()) || amount <= 0) return;
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Max qi is the level's base plus the bonus, floored at 1 so the comparison below still
        // works when the sum is zero or negative.
        int maxQi = Math.max(1,
                CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
        // With max qi 100, spending 25 gives 100 >= 100 and removes the seal, while spending 24
        // only flares it. Removal leaves the flag set, so tick later emits the break burst.
        if (amount * 4 >= maxQi) {
            player.m_21195_(ModEffects.SPIRIT_SEAL.get());
        } else if (player.m_9236_() instanceof ServerLevel level) {
            emitSeal(level, player, true);
        }
    }

    /** Emits seal particles while the effect is active and a break burst once it has ended. */
    public static void tick(LivingEntity target) {
        // Nothing happens outside a server level, and the flag is left untouched there.
        if (!(target.m_9236_() instanceof ServerLevel level)) return;
        boolean active = target.m_21023_(ModEffects.SPIRIT_SEAL.get());
        boolean wasActive = target.getPersistentData().m_128471_(ACTIVE_TAG);
        if (!active) {
            if (wasActive) {
                target.getPersistentData().m_128473_(ACTIVE_TAG);
                emitBreak(level, target);
            }
            return;
        }
        target.getPersistentData().m_128379_(ACTIVE_TAG, true);
        // Ambient particles go out only when f_19797_ is even, halving their rate.
        if ((target.f_19797_ & 1) == 0) emitSeal(level, target, false);
    }

    private static int realm(LivingEntity entity) {
        if (entity instanceof Player player) {
            return CultivationLevels.getRealmIndex(ModAttachments.getData(player)
                    .cultivationLevel());
        }
        if (entity instanceof CultivationNpc npc) return CultivationLevels.getRealmIndex(npc.npcRealm());
        // Entities that are neither players nor CultivationNpc count as realm 0.
        return 0;
    }

    private static void emitSeal(ServerLevel level, LivingEntity target, boolean initial) {
        // The chest sits at 58% of entity height, and the four anchors are offset from it sideways
        // by 72% of width or up and down by fractions of height.
        Vec3 chest = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.58D, 0.0D);
        Vec3 wrist = chest.m_82520_(-target.m_20205_() * 0.72D, 0.12D, 0.0D);
        Vec3 shoulder = chest.m_82520_(target.m_20205_() * 0.72D, 0.12D, 0.0D);
        Vec3 hip = chest.m_82520_(0.0D, -target.m_20206_() * 0.48D, 0.0D);
        Vec3 nape = chest.m_82520_(0.0D, target.m_20206_() * 0.40D, 0.0D);
        level.m_8767_(DARK_GOLD, chest.f_82479_, chest.f_82480_, chest.f_82481_,
                initial ? 8 : 2, 0.09D, 0.12D, 0.09D, 0.006D);
        int steps = initial ? 11 : 5;
        for (Vec3 anchor : new Vec3[]{wrist, shoulder, hip, nape}) {
            for (int i = 1; i <= steps; i++) {
                // Each anchor gets a line of particles at fractions 1/steps through 1 between the
                // chest and the anchor: 11 per line on the initial burst and 5 otherwise.
                Vec3 p = chest.m_165921_(anchor, (double) i / steps);
                level.m_8767_(DARK_GOLD, p.f_82479_, p.f_82480_, p.f_82481_, 1,
                        0.006D, 0.006D, 0.006D, 0.0D);
            }
        }
        double phase = target.f_19797_ * 0.17D;
        int rune = initial ? 12 : 3;
        for (int i = 0; i < rune; i++) {
            // Runes are spaced evenly around a full turn and rotate with f_19797_, and the radius
            // cycles through 0.75, 0.93 and 1.11 as i % 3 goes 0, 1, 2.
            double ring = phase + 6.2831855F * i / rune;
            double radius = 0.75D + (i % 3) * 0.18D;
            level.m_8767_(CRACK_GOLD, chest.f_82479_ + Math.cos(ring) * radius,
                    chest.f_82480_ + Math.sin(ring * 0.63D) * 0.42D,
                    chest.f_82481_ + Math.sin(ring) * radius, 1, 0.025D, 0.025D, 0.025D, 0.002D);
        }
    }

    private static void emitBreak(ServerLevel level, LivingEntity target) {
        Vec3 chest = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.58D, 0.0D);
        // The spread scales with the entity's width and height so the burst covers the body.
        level.m_8767_(CRACK_GOLD, chest.f_82479_, chest.f_82480_, chest.f_82481_, 28,
                target.m_20205_() * 0.55D, target.m_20206_() * 0.45D,
                target.m_20205_() * 0.55D, 0.11D);
        level.m_8767_(ParticleTypes.f_123810_, chest.f_82479_, chest.f_82480_, chest.f_82481_, 9,
                0.30D, 0.45D, 0.30D, 0.08D);
    }
}
