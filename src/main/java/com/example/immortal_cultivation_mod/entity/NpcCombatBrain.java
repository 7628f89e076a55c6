package com.example.immortal_cultivation_mod.entity;

import java.util.Comparator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Enemy;

/**
 * The fighting mind of an NPC cultivator, as far as its body needs it: it keeps a living target or
 * takes the nearest enemy it sees within ten blocks, and a fight ends its cultivation; it remembers
 * who last hurt it, in its combat state "ImmortalCultivationNpcCombatState"; on the ground it does
 * not hover. How it fights, flies and casts is the combat side's.
 */
public final class NpcCombatBrain {
    private static final String STATE = "ImmortalCultivationNpcCombatState";
    private static final double ACQUIRE_RANGE = 10.0D;
    private final PathfinderMob mob;

    public NpcCombatBrain(PathfinderMob mob) {
        this.mob = mob;
    }

    /** One tick of thought, on the server, for an NPC with AI. */
    public void tick() {
        if (mob.m_9236_().f_46443_ || mob.m_21525_()) return;
        LivingEntity target = mob.m_5448_();
        if (target != null && !target.m_6084_()) {
            mob.m_6710_(null);
            target = null;
        }
        if (target == null) {
            target = mob.m_9236_().m_6443_(LivingEntity.class, mob.m_20191_().m_82400_(ACQUIRE_RANGE),
                            other -> enemy(mob, other) && mob.m_20280_(other) <= ACQUIRE_RANGE * ACQUIRE_RANGE
                                    && mob.m_142582_(other))
                    .stream().min(Comparator.comparingDouble(mob::m_20280_)).orElse(null);
            mob.m_6710_(target);
        }
        if (target != null) NpcCultivation.interrupt(mob);
    }

    /** One tick of the NPC's flight (NpcFlight) with its target, wind riding at the speed. */
    public void tickFlightMotion(double speed) {
        NpcFlight.tick(mob, mob.m_5448_(), speed);
    }

    /** Remembers a living attacker other than itself, the time and the damage of its hit. */
    public void recordDamage(DamageSource source, float amount) {
        if (!(source.m_7639_() instanceof LivingEntity attacker) || attacker == mob) return;
        if (!mob.getPersistentData().m_128441_(STATE)) mob.getPersistentData().m_128365_(STATE, new CompoundTag());
        CompoundTag state = mob.getPersistentData().m_128469_(STATE);
        state.m_128362_("LastAttacker", attacker.m_20148_());
        state.m_128356_("LastHurt", mob.m_9236_().m_46467_());
        state.m_128350_("LastDamage", amount);
    }

    /** Whether the being is the NPC's enemy: a hostile creature, one that targets it, or a wild Xuanjin. */
    static boolean enemy(PathfinderMob mob, LivingEntity other) {
        if (other == mob || !other.m_6084_() || mob.m_7307_(other)) return false;
        return other instanceof Enemy || other instanceof Mob hunter && hunter.m_5448_() == mob
                || other instanceof XuanjinZhengEntity beast && beast.ownerId() == null;
    }
}
