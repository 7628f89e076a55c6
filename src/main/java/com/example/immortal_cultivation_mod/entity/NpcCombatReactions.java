package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;

import java.util.Comparator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * How a fighter meets what comes at it. A shot is a threat only when its flight over the next
 * second meets the body: one flying past, away or not at all is none. An armed NPC raises a short
 * weapon guard (NPC_WEAPON_GUARD) for 2 Qi; after 2 ticks of startup it takes 55% off a blow from
 * the front, each for 2 Qi and a point of the weapon's wear. A blow from behind, a control effect
 * on the NPC, or an impact it cannot pay for gets through whole, the last one breaking the guard.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class NpcCombatReactions {
    private static final double SCAN = 16.0D;
    /** The ticks of a shot's flight that are looked ahead. */
    private static final double LOOKAHEAD = 20.0D;
    private static final int GUARD_STARTUP = 2;
    private static final int GUARD_TICKS = 20;
    private static final int GUARD_COOLDOWN = 40;
    private static final int GUARD_QI = 2;
    private static final int IMPACT_QI = 2;
    private static final float GUARD_KEEPS = 0.45F;
    /** The cosine of the half angle of the guarded front. */
    private static final double FRONT = 0.5D;

    private NpcCombatReactions() {
    }

    /** Whether a shot at the position, moving so each tick, meets the body within the look-ahead. */
    public static boolean incoming(AABB body, Vec3 position, Vec3 motion) {
        return motion.m_82556_() > 1.0E-6D
                && body.m_82371_(position, position.m_82549_(motion.m_82490_(LOOKAHEAD))).isPresent();
    }

    /**
     * The nearest shot or outward Qi blade of another that is coming at the fighter, or null:
     * its own, even turned back at it, never counts.
     */
    public static Entity projectile(LivingEntity fighter) {
        return fighter.m_9236_().m_6249_(fighter, fighter.m_20191_().m_82400_(SCAN), entity ->
                (entity instanceof Projectile shot && shot.m_19749_() != fighter
                        || entity instanceof WeaponQiSlashEntity slash && slash.forcefieldOwner() != fighter)
                && incoming(fighter.m_20191_().m_82400_(entity.m_20205_() * 0.5D), entity.m_20182_(),
                        entity.m_20184_()))
                .stream().min(Comparator.comparingDouble(fighter::m_20280_)).orElse(null);
    }

    /** Raises the guard of an armed NPC that is free to act, can pay and is not cooling down. */
    public static boolean startGuard(PathfinderMob mob) {
        CompoundTag state = NpcCombatBrain.state(mob);
        long now = mob.m_9236_().m_46467_();
        if (mob.m_21205_().m_41619_() || NpcCombatBrain.controlled(mob) || now < state.m_128454_("GuardReady")
                || !NpcCombatBrain.spend(mob, GUARD_QI)) {
            return false;
        }
        state.m_128356_("GuardStart", now);
        state.m_128356_("GuardReady", now + GUARD_COOLDOWN);
        mob.m_7292_(new MobEffectInstance(ModEffects.NPC_WEAPON_GUARD.get(), GUARD_TICKS));
        return true;
    }

    /** A blow on a guarding NPC. */
    @SubscribeEvent
    public static void guard(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof PathfinderMob mob) || mob.m_9236_().f_46443_
                || !mob.m_21023_(ModEffects.NPC_WEAPON_GUARD.get()) || NpcCombatBrain.controlled(mob)
                || mob.m_9236_().m_46467_() < NpcCombatBrain.state(mob).m_128454_("GuardStart") + GUARD_STARTUP
                || !frontal(mob, event.getSource())) {
            return;
        }
        if (!NpcCombatBrain.spend(mob, IMPACT_QI)) {
            mob.m_21195_(ModEffects.NPC_WEAPON_GUARD.get());
            return;
        }
        mob.m_21205_().m_41622_(1, mob, broken -> broken.m_21166_(EquipmentSlot.MAINHAND));
        event.setAmount(event.getAmount() * GUARD_KEEPS);
    }

    /** Whether the blow comes from before the NPC's face. */
    private static boolean frontal(LivingEntity mob, DamageSource source) {
        Entity from = source.m_7640_() != null ? source.m_7640_() : source.m_7639_();
        if (from == null) {
            return false;
        }
        Vec3 toward = from.m_20182_().m_82546_(mob.m_20182_());
        toward = new Vec3(toward.f_82479_, 0.0D, toward.f_82481_).m_82541_();
        double yaw = Math.toRadians(mob.m_146908_());
        return toward.m_82526_(new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw))) >= FRONT;
    }
}
