package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.phys.Vec3;

/**
 * The spells and flight of the NPC cultivators. Of the spells an NPC knows it casts the fireball
 * (a small fireball at its target, for a tenth of its maximum Qi) and, from Golden Core on, the
 * spirit collapse (a charge its next blow bursts, for a quarter); the spirit seal makes each 30%
 * dearer. A Golden Core or higher flies innately at up to three times a player's base travel
 * speed; wind riding flies at the speed it is given. Either way its velocity changes by at most
 * 0.22 a tick and slows on its way in, so it stops at its destination without circling it.
 */
public final class NpcSpellcasting {
    /** Three times a player's 0.54 base travel speed. */
    private static final double INNATE_SPEED = 1.62D;
    /** The most a flight's velocity changes in a tick. */
    private static final double FLIGHT_STEP = 0.22D;
    private static final int INNATE_UPKEEP = 100;
    private static final int WIND_UPKEEP = 30;
    private static final int LINGBENG_TICKS = 200;

    private NpcSpellcasting() {
    }

    /** Whether the NPC flies without a spell: from Golden Core on. */
    public static boolean hasCreativeFlight(PathfinderMob mob) {
        return CultivationLevels.getRealmIndex(NpcProfile.cultivationProfile(mob).m_128461_("Realm")) >= 3;
    }

    /**
     * Whether the NPC can fly this second: it has paid it (NpcFlight) or can pay its upkeep, flying
     * innately or riding the wind (its effect on, or the spell known).
     */
    public static boolean canFly(PathfinderMob mob) {
        if (!hasCreativeFlight(mob) && !mob.m_21023_(ModEffects.YUFENG_JUE.get()) && !knows(mob, "yufeng_jue")) {
            return false;
        }
        return NpcFlight.paid(mob) || NpcProfile.cultivationProfile(mob).m_128451_("Qi") >= upkeep(mob);
    }

    /** A second of flight's Qi: innately 100, riding the wind 30; a Golden Core only flies innately. */
    static int upkeep(PathfinderMob mob) {
        return hasCreativeFlight(mob) ? INNATE_UPKEEP : WIND_UPKEEP;
    }

    /** One tick of innate flight toward the destination; null brakes to a hover. */
    public static void tickCreativeFlight(PathfinderMob mob, Vec3 destination) {
        steer(mob, destination, INNATE_SPEED);
    }

    /** One tick of wind riding toward the destination at up to the speed. */
    public static void tickYufengFlight(PathfinderMob mob, Vec3 destination, double speed) {
        steer(mob, destination, speed);
    }

    /**
     * Flies without gravity: the velocity turns by at most FLIGHT_STEP toward the wanted one, which
     * heads for the destination at the top speed, slowed near it so that it can stop in time.
     */
    private static void steer(PathfinderMob mob, Vec3 destination, double top) {
        mob.m_20242_(true);
        Vec3 wanted = Vec3.f_82478_;
        if (destination != null) {
            Vec3 offset = destination.m_82546_(mob.m_20182_());
            double distance = offset.m_82553_();
            double speed = Math.min(top, Math.min(Math.sqrt(2.0D * FLIGHT_STEP * distance) * 0.7D, distance * 0.5D));
            wanted = distance > 1.0E-6D ? offset.m_82490_(speed / distance) : Vec3.f_82478_;
        }
        accelerate(mob, wanted, FLIGHT_STEP);
    }

    /** Turns the velocity toward the wanted one by at most maxChange. */
    static void accelerate(PathfinderMob mob, Vec3 wanted, double maxChange) {
        Vec3 motion = mob.m_20184_();
        Vec3 change = wanted.m_82546_(motion);
        if (change.m_82553_() > maxChange) {
            change = change.m_82490_(maxChange / change.m_82553_());
        }
        mob.m_20256_(motion.m_82549_(change));
    }

    /** What the spell costs the NPC now; 0 for a spell it does not cast. */
    public static int qiCost(PathfinderMob mob, String spell) {
        double share = switch (spell) {
            case "fireball" -> 0.1D;
            case "lingbeng" -> 0.25D;
            default -> 0.0D;
        };
        double cost = Math.max(1, NpcProfile.cultivationProfile(mob).m_128451_("MaxQi")) * share;
        return Mth.m_14165_(mob.m_21023_(ModEffects.SPIRIT_SEAL.get()) ? cost * 1.3D : cost);
    }

    /** How far the spell reaches well. */
    static double reach(String spell) {
        return "lingbeng".equals(spell) ? 4.0D : 16.0D;
    }

    /** Whether the NPC knows the spell, may cast it at its stage, and it is one NPCs cast. */
    static boolean castable(PathfinderMob mob, String spell) {
        return qiCost(mob, spell) > 0 && knows(mob, spell)
                && ModSpells.meetsRequirement(NpcProfile.cultivationProfile(mob).m_128461_("Realm"), ModSpells.get(spell));
    }

    private static boolean knows(PathfinderMob mob, String spell) {
        return NpcProfile.cultivationProfile(mob).m_128437_("Spells", Tag.TAG_STRING).contains(StringTag.m_129297_(spell));
    }

    /**
     * Releases the spell at the target and pays for it; false, paying nothing, for one it cannot
     * cast or afford. The fireball carries its spell's id (NpcAttemptSpell) for what it hits.
     */
    public static boolean release(PathfinderMob mob, String spell, LivingEntity target) {
        int cost = qiCost(mob, spell);
        CompoundTag profile = NpcProfile.cultivationProfile(mob);
        if (!castable(mob, spell) || profile.m_128451_("Qi") < cost) {
            return false;
        }
        if ("fireball".equals(spell)) {
            Vec3 eye = mob.m_146892_();
            Vec3 aim = target.m_20191_().m_82399_().m_82546_(eye);
            SmallFireball fireball = new SmallFireball(mob.m_9236_(), mob, aim.f_82479_, aim.f_82480_, aim.f_82481_);
            fireball.m_6034_(eye.f_82479_, eye.f_82480_ - 0.1D, eye.f_82481_);
            fireball.getPersistentData().m_128359_("NpcAttemptSpell", spell);
            mob.m_9236_().m_7967_(fireball);
        } else {
            mob.m_7292_(new MobEffectInstance(ModEffects.LINGBENG.get(), LINGBENG_TICKS));
        }
        profile.m_128405_("Qi", profile.m_128451_("Qi") - cost);
        return true;
    }

    /**
     * The spirit collapse (lingbeng) the NPC holds charged bursts into the being it struck: magic
     * damage of its attack damage once for each level of the charge, which is spent.
     */
    public static void releaseLingbeng(PathfinderMob mob, LivingEntity target) {
        MobEffectInstance charge = mob.m_21124_(ModEffects.LINGBENG.get());
        if (charge == null) return;
        mob.m_21195_(ModEffects.LINGBENG.get());
        // The blow just landed left the target invulnerable for a moment; the burst is a hit of its own.
        target.f_19802_ = 0;
        target.m_6469_(mob.m_269291_().m_269104_(mob, mob),
                (float) (mob.m_21133_(Attributes.f_22281_) * (charge.m_19564_() + 1)));
    }
}
