package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.alchemy.AlchemyEffects;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.effect.ControlEffect;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.item.FuchenItem;
import com.example.immortal_cultivation_mod.item.WeaponSkillAttack;
import com.example.immortal_cultivation_mod.spell.DielangShield;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The fighting mind of an NPC cultivator, one thought a tick. It keeps a living target, or takes
 * the nearest enemy it sees within ten blocks or whoever hurt it lately, and a fight ends its
 * cultivation. Each tick it runs its pill doses. A control effect leaves it nothing to do and
 * breaks off what it prepares; so does sidestepping a shot coming at it, which it does once per
 * 24 to 32 ticks. Else it goes on with what it prepares: a pill takes 13 ticks, broken off by a
 * hit or the seal; a spell's windup 15; neither costs anything unfinished, and each is followed
 * by 10 ticks of recovery. Without a target it heals below half health. With one it
 * watches it (NpcCombatKnowledge) and plans (NpcBattlePlan): to survive it teleports away, heals,
 * shields itself or flees; in a last stand it burns its essence and sacrifices its weapon; else it
 * shields itself when hurt, then strikes with its weapon's outward Qi (Foundation and up, 5% of
 * its Qi, every 16 to 24 ticks, within 12 blocks), a spell worth its cost, blows in the rhythm of
 * its combo (NpcCombatRhythm) with a guard while it recovers, or closes in, flying after an enemy
 * in the air when it flies innately. Its state, "ImmortalCultivationNpcCombatState", holds its
 * Intent, Mode, cooldowns, what it prepares, the arts it showed and who last hurt it.
 */
public final class NpcCombatBrain {
    static final String STATE = "ImmortalCultivationNpcCombatState";
    private static final double ACQUIRE_RANGE = 10.0D;
    private static final double FOLLOW_RANGE = 32.0D;
    private static final long MEMORY_TICKS = 100L;
    private static final double EXTERNAL_QI_RANGE = 12.0D;
    private static final double MELEE_REACH = 3.0D;
    private static final int PILL_TICKS = 13;
    private static final int WINDUP_TICKS = 15;
    private static final int RECOVERY_TICKS = 10;
    private static final int REACTION_TICKS = 24;
    private static final int DECISION_DELAY = 8;
    private static final double DODGE_SPEED = 0.5D;
    private static final double SPELL_WORTH = 60.0D;
    private static final float HEAL_BELOW = 0.5F;
    private static final float SHIELD_BELOW = 0.75F;
    private final PathfinderMob mob;
    private final NpcCombatRhythm rhythm = new NpcCombatRhythm();
    private final NpcBattlePlan plan = new NpcBattlePlan();

    public NpcCombatBrain(PathfinderMob mob) {
        this.mob = mob;
    }

    /** One tick of thought, on the server, for an NPC with AI. */
    public void tick() {
        if (mob.m_9236_().f_46443_ || mob.m_21525_()) return;
        LivingEntity target = target();
        if (target != null) NpcCultivation.interrupt(mob);
        CompoundTag state = state(mob);
        long now = mob.m_9236_().m_46467_();
        if (!state.m_128441_("Doses") || state.m_128454_("Doses") != now) {
            state.m_128356_("Doses", now);
            AlchemyEffects.tickLiving(mob);
        }
        if (controlled(mob)) {
            cancelPreparations(state);
            intent("controlled");
            return;
        }
        Entity threat = NpcCombatReactions.projectile(mob);
        if (threat != null && now >= state.m_128454_("Reaction")) {
            cancelPreparations(state);
            dodge(threat);
            state.m_128356_("Reaction", now + REACTION_TICKS + mob.m_217043_().m_188503_(9));
        } else if (!prepared(state, target, now)) {
            if (target != null) {
                fight(state, target, now);
            } else if (health() < HEAL_BELOW
                    && NpcCombatResources.available(mob, NpcCombatResources.Purpose.HEALTH, null)) {
                beginPill(state, now);
            } else {
                intent("idle");
            }
        }
    }

    /** The living target kept or newly taken. */
    private LivingEntity target() {
        LivingEntity target = mob.m_5448_();
        if (target != null && (!target.m_6084_() || target.m_9236_() != mob.m_9236_())) {
            target = null;
        }
        if (target == null) {
            target = mob.m_9236_().m_6443_(LivingEntity.class, mob.m_20191_().m_82400_(ACQUIRE_RANGE),
                            other -> enemy(mob, other) && mob.m_20280_(other) <= ACQUIRE_RANGE * ACQUIRE_RANGE
                                    && mob.m_142582_(other))
                    .stream().min(Comparator.comparingDouble(mob::m_20280_)).orElse(null);
        }
        CompoundTag state = state(mob);
        if (target == null && state.m_128403_("LastAttacker")
                && mob.m_9236_().m_46467_() - state.m_128454_("LastHurt") <= MEMORY_TICKS
                && mob.m_9236_() instanceof ServerLevel level
                && level.m_8791_(state.m_128342_("LastAttacker")) instanceof LivingEntity attacker
                && attacker.m_6084_() && mob.m_20280_(attacker) <= FOLLOW_RANGE * FOLLOW_RANGE) {
            target = attacker;
        }
        if (target != mob.m_5448_()) mob.m_6710_(target);
        return target;
    }

    /**
     * Goes on with the pill or the spell the NPC prepares, if any: whether it did. A pill broken
     * off by a hit or the seal, or a spell whose target is gone, ends without cost.
     */
    private boolean prepared(CompoundTag state, LivingEntity target, long now) {
        if (state.m_128441_("PillReady")) {
            boolean broken = state.m_128441_("LastHurt") && state.m_128454_("LastHurt") >= state.m_128454_("PillStart")
                    || mob.m_21023_(ModEffects.SPIRIT_SEAL.get());
            if (broken || now >= state.m_128454_("PillReady")) {
                state.m_128473_("PillReady");
                if (!broken && NpcCombatResources.use(mob, NpcCombatResources.Purpose.HEALTH, target)) {
                    state.m_128356_("Recovery", now + RECOVERY_TICKS);
                    intent("heal");
                    return true;
                }
                return false;
            }
            intent("prepare_pill");
            return true;
        }
        if (!state.m_128441_("CastSpell")) {
            return false;
        }
        if (target == null) {
            cancelPreparations(state);
            return false;
        }
        mob.m_21563_().m_148051_(target);
        if (now < state.m_128454_("CastReady")) {
            intent("prepare_spell");
            return true;
        }
        String spell = state.m_128461_("CastSpell");
        cancelPreparations(state);
        if (NpcSpellcasting.release(mob, spell, target)) {
            NpcCombatKnowledge.reveal(mob, spell);
            state.m_128356_("Recovery", now + RECOVERY_TICKS);
            intent("cast");
        }
        return true;
    }

    private void cancelPreparations(CompoundTag state) {
        state.m_128473_("PillReady");
        if (state.m_128441_("CastSpell")) {
            state.m_128473_("CastSpell");
            ((CultivationNpc) mob).endNpcCast();
        }
    }

    private void beginPill(CompoundTag state, long now) {
        state.m_128356_("PillStart", now);
        state.m_128356_("PillReady", now + PILL_TICKS);
        intent("prepare_pill");
    }

    /** Steps across the shot's flight, at once and along a path. */
    private void dodge(Entity threat) {
        Vec3 flight = threat.m_20184_();
        Vec3 side = new Vec3(-flight.f_82481_, 0.0D, flight.f_82479_).m_82541_();
        if (side.m_82556_() < 1.0E-6D) side = new Vec3(1.0D, 0.0D, 0.0D);
        mob.m_20256_(side.m_82490_(DODGE_SPEED).m_82520_(0.0D, mob.m_20184_().f_82480_, 0.0D));
        mob.f_19864_ = true;
        Vec3 step = mob.m_20182_().m_82549_(side.m_82490_(2.5D));
        mob.m_21573_().m_26519_(step.f_82479_, step.f_82480_, step.f_82481_, 1.3D);
        intent("react_to_threat");
    }

    private void fight(CompoundTag state, LivingEntity target, long now) {
        NpcCombatKnowledge.View view = NpcCombatKnowledge.observe(mob, target,
                target instanceof CultivationNpc npc && npc.npcCastingTicks() > 0,
                target.m_21023_(ModEffects.NPC_WEAPON_GUARD.get()) || DielangShield.hasShield(target) || target.m_21254_(),
                target.m_21023_(ModEffects.WEIYA.get()));
        if (!target.m_20148_().equals(plan.enemy())) {
            plan.begin(target.m_20148_(), now, DECISION_DELAY, NpcProfile.cultivationProfile(mob).m_128461_("Personality"));
        }
        plan.update(situation(state, target, view, now), now, DECISION_DELAY);
        state.m_128359_("Mode", plan.mode().name());
        mob.m_21563_().m_148051_(target);
        double distance = mob.m_20270_(target);
        if (plan.mode() == NpcBattlePlan.Mode.SURVIVAL) {
            survive(state, target, now);
            return;
        }
        if (plan.frenzy()) {
            NpcCombatResources.burnEssence(mob);
            if (distance <= MELEE_REACH * 2.0D && sacrifice(target)) return;
        }
        if (now < state.m_128454_("Recovery")) {
            guardOrWait();
        } else if (health() < SHIELD_BELOW && NpcCombatResources.use(mob, NpcCombatResources.Purpose.SHIELD, target)) {
            intent("shield");
        } else if (!(mob.m_142582_(target) && (externalQi(state, target, distance, now) || spell(state, target, distance, now)))) {
            if (distance <= MELEE_REACH) {
                melee(state, target, now);
            } else {
                closeGap(target);
            }
        }
    }

    /** What the NPC sees of the fight for its plan. */
    private NpcBattlePlan.Situation situation(CompoundTag state, LivingEntity target, NpcCombatKnowledge.View view,
            long now) {
        CompoundTag profile = NpcProfile.cultivationProfile(mob);
        boolean recent = now - state.m_128454_("LastHurt") <= MEMORY_TICKS;
        int allies = mob.m_9236_().m_6443_(PathfinderMob.class, mob.m_20191_().m_82400_(16.0D),
                other -> other != mob && other instanceof CultivationNpc && other.m_5448_() == target).size();
        int enemies = mob.m_9236_().m_6443_(LivingEntity.class, mob.m_20191_().m_82400_(16.0D),
                other -> other == target || enemy(mob, other)).size();
        boolean opening = controlled(target) || target instanceof CultivationNpc npc && npc.npcCastingTicks() > 0
                || view.ranged() && !view.defends() && mob.m_20270_(target) <= MELEE_REACH;
        return new NpcBattlePlan.Situation(health(), profile.m_128451_("Qi") / (float) Math.max(1, profile.m_128451_("MaxQi")),
                view.realmDelta(), allies, Math.max(1, enemies), recent ? state.m_128451_("RecentHits") : 0,
                target.m_21223_() / target.m_21233_(), view.qi() < 0.0F ? 1.0F : view.qi(), opening,
                NpcSpellcasting.canFly(mob) || NpcCombatResources.landing(mob, target, 6.0D, 10.0D) != null,
                NpcCombatResources.available(mob, NpcCombatResources.Purpose.ESCAPE, target),
                NpcCombatResources.available(mob, NpcCombatResources.Purpose.HEALTH, target),
                DielangShield.hasShield(mob) || NpcCombatResources.available(mob, NpcCombatResources.Purpose.SHIELD, target),
                view.ranged(), recent ? state.m_128457_("RecentDamage") / mob.m_21233_() : 0.0F,
                target instanceof Player player && profile.m_128403_("FollowingPlayer")
                        && profile.m_128342_("FollowingPlayer").equals(player.m_20148_()));
    }

    /** Teleports away, heals, shields itself or flees; a flight that gets nowhere is a failed escape. */
    private void survive(CompoundTag state, LivingEntity target, long now) {
        if (NpcCombatResources.use(mob, NpcCombatResources.Purpose.ESCAPE, target)) {
            intent("escape");
        } else if (health() < HEAL_BELOW && NpcCombatResources.available(mob, NpcCombatResources.Purpose.HEALTH, target)) {
            beginPill(state, now);
        } else if (NpcCombatResources.use(mob, NpcCombatResources.Purpose.SHIELD, target)) {
            intent("shield");
        } else {
            Vec3 away = mob.m_20182_().m_82546_(target.m_20182_());
            away = new Vec3(away.f_82479_, 0.0D, away.f_82481_).m_82541_();
            boolean moving;
            if (NpcSpellcasting.hasCreativeFlight(mob) && NpcSpellcasting.canFly(mob)) {
                NpcSpellcasting.tickCreativeFlight(mob, mob.m_20182_().m_82549_(away.m_82490_(16.0D)).m_82520_(0.0D, 6.0D, 0.0D));
                moving = true;
            } else {
                Vec3 to = mob.m_20182_().m_82549_(away.m_82490_(12.0D));
                moving = mob.m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, 1.3D);
            }
            if ((!moving || mob.m_20270_(target) <= MELEE_REACH) && now >= state.m_128454_("FleeCheck")) {
                plan.failedEscape(now);
                state.m_128356_("FleeCheck", now + 20L);
            }
            intent("flee");
        }
    }

    /** The last stand's sacrifice: the NPC's weapon bursts at the target for three times its power. */
    private boolean sacrifice(LivingEntity target) {
        float damage = WeaponSkillAttack.capture(mob.m_21205_()).damage(300.0F);
        if (!NpcProfile.consumeEquippedArtifact(mob)) return false;
        target.m_6469_(mob.m_269291_().m_269104_(mob, mob), damage);
        intent("sacrifice");
        return true;
    }

    /** While it recovers, an armed NPC with its enemy at hand raises its guard. */
    private void guardOrWait() {
        LivingEntity target = mob.m_5448_();
        if (target != null && mob.m_20270_(target) <= MELEE_REACH && NpcCombatReactions.startGuard(mob)) {
            intent("guard");
        } else {
            intent("recover");
        }
    }

    /** Sends out the weapon's Qi at the target, if the NPC can: whether it did. */
    private boolean externalQi(CompoundTag state, LivingEntity target, double distance, long now) {
        CompoundTag profile = NpcProfile.cultivationProfile(mob);
        int maxQi = profile.m_128451_("MaxQi");
        int cost = Math.max(1, maxQi * 5 / 100);
        if (CultivationLevels.getRealmIndex(profile.m_128461_("Realm")) < 2 || mob.m_21205_().m_41619_()
                || distance > EXTERNAL_QI_RANGE || now < state.m_128454_("ExternalQi")
                || !plan.canSpend(cost, profile.m_128451_("Qi"), maxQi, false)
                || !WeaponQiSlashEntity.releaseNpc(mob, target, EXTERNAL_QI_RANGE,
                        WeaponSkillAttack.capture(mob.m_21205_()).damage(100.0F), 1.0D, "any", 2, false)) {
            return false;
        }
        spend(mob, cost);
        state.m_128356_("ExternalQi", now + 16 + mob.m_217043_().m_188503_(9));
        mob.m_6674_(InteractionHand.MAIN_HAND);
        intent("external_qi");
        return true;
    }

    /** Begins the windup of the spell most worth casting, if one is worth its cost: whether it did. */
    private boolean spell(CompoundTag state, LivingEntity target, double distance, long now) {
        CompoundTag profile = NpcProfile.cultivationProfile(mob);
        int qi = profile.m_128451_("Qi");
        int maxQi = Math.max(1, profile.m_128451_("MaxQi"));
        String best = null;
        double bestScore = SPELL_WORTH;
        for (Tag known : profile.m_128437_("Spells", Tag.TAG_STRING)) {
            String spell = known.m_7916_();
            int cost = NpcSpellcasting.qiCost(mob, spell);
            if (!NpcSpellcasting.castable(mob, spell) || !plan.canSpend(cost, qi, maxQi, false)
                    || "lingbeng".equals(spell) && mob.m_21023_(ModEffects.LINGBENG.get())) {
                continue;
            }
            double score = tacticalSpellScore(target, spell, distance, distance <= MELEE_REACH + 1.0D)
                    - plan.revealPenalty(cost / (double) maxQi, NpcCombatKnowledge.wasRevealed(mob, spell), false);
            if (score > bestScore) {
                best = spell;
                bestScore = score;
            }
        }
        if (best == null) {
            return false;
        }
        state.m_128359_("CastSpell", best);
        state.m_128356_("CastReady", now + WINDUP_TICKS);
        ((CultivationNpc) mob).beginNpcCast(WINDUP_TICKS);
        intent("prepare_spell");
        return true;
    }

    /**
     * What casting the spell at the enemy at this distance is worth: more for an art of a higher
     * realm, far less against a visible defence from its element (fire at the fire-immune or
     * fire-resistant), less past the spell's reach, and less when the enemy could break into its
     * windup.
     */
    public static double tacticalSpellScore(LivingEntity enemy, String spell, double distance, boolean exposed) {
        ModSpells.SpellDef def = ModSpells.get(spell);
        if (def == null) {
            return Double.NEGATIVE_INFINITY;
        }
        double score = 100.0D + 40.0D * CultivationLevels.getRealmIndex(def.requiredLevel());
        if (def.element().contains("火") && (enemy.m_5825_() || enemy.m_21023_(MobEffects.f_19607_))) {
            score -= 150.0D;
        }
        score -= Math.max(0.0D, distance - NpcSpellcasting.reach(spell)) * 4.0D;
        return exposed ? score - 40.0D : score;
    }

    /**
     * A blow, when its cooldown allows: the heavy finisher after two hits (a whisk's spin, else a
     * blow), sooner while the chain follows; in the combo's recovery a guard instead.
     */
    private void melee(CompoundTag state, LivingEntity target, long now) {
        UUID id = target.m_20148_();
        if (rhythm.recovering(now)) {
            guardOrWait();
            return;
        }
        intent("melee");
        if (now < state.m_128454_("Melee")) {
            return;
        }
        boolean hit = rhythm.finisher(id, now) && FuchenItem.startHeavyAttack(mob) || mob.m_7327_(target);
        mob.m_6674_(InteractionHand.MAIN_HAND);
        rhythm.strike(id, now, hit);
        state.m_128356_("Melee", now + (rhythm.follows(id, now) ? 10L : 20L));
    }

    /** Closes in: flying after an enemy in the air when it flies innately, else along a path. */
    private void closeGap(LivingEntity target) {
        boolean airborne = !target.m_20096_() && (target.m_20068_() || target.m_20186_() - mob.m_20186_() > 2.0D);
        if ((airborne || !mob.m_20096_()) && NpcSpellcasting.hasCreativeFlight(mob) && NpcSpellcasting.canFly(mob)) {
            Vec3 toward = target.m_20182_().m_82546_(mob.m_20182_());
            NpcSpellcasting.tickCreativeFlight(mob, target.m_20182_().m_82546_(toward.m_82541_().m_82490_(2.0D)));
        } else {
            mob.m_21573_().m_5624_(target, 1.0D);
        }
        intent("close_gap");
    }

    /** One tick of the NPC's flight (NpcFlight) with its target, wind riding at the speed. */
    public void tickFlightMotion(double speed) {
        NpcFlight.tick(mob, mob.m_5448_(), speed);
    }

    /**
     * Remembers the hit: its time and the hits and damage of the last 100 ticks, which break off a
     * pill being prepared; of a living attacker other than itself its id and the damage, and that
     * it fights at range if the hit came from afar.
     */
    public void recordDamage(DamageSource source, float amount) {
        CompoundTag state = state(mob);
        long now = mob.m_9236_().m_46467_();
        boolean recent = state.m_128441_("LastHurt") && now - state.m_128454_("LastHurt") <= MEMORY_TICKS;
        state.m_128405_("RecentHits", recent ? state.m_128451_("RecentHits") + 1 : 1);
        state.m_128350_("RecentDamage", (recent ? state.m_128457_("RecentDamage") : 0.0F) + amount);
        state.m_128356_("LastHurt", now);
        if (!(source.m_7639_() instanceof LivingEntity attacker) || attacker == mob) return;
        state.m_128362_("LastAttacker", attacker.m_20148_());
        state.m_128350_("LastDamage", amount);
        if (source.m_7640_() != attacker) NpcCombatKnowledge.observe(mob, attacker, true, false, false);
    }

    private float health() {
        return mob.m_21223_() / mob.m_21233_();
    }

    private void intent(String intent) {
        state(mob).m_128359_("Intent", intent);
    }

    /** The NPC's combat state, made empty when it has none. */
    static CompoundTag state(PathfinderMob mob) {
        if (!mob.getPersistentData().m_128441_(STATE)) mob.getPersistentData().m_128365_(STATE, new CompoundTag());
        return mob.getPersistentData().m_128469_(STATE);
    }

    /** Pays the Qi out of the NPC's profile if it has that much: whether it did. */
    static boolean spend(PathfinderMob mob, int cost) {
        CompoundTag profile = NpcProfile.cultivationProfile(mob);
        if (profile.m_128451_("Qi") < cost) return false;
        profile.m_128405_("Qi", profile.m_128451_("Qi") - cost);
        return true;
    }

    /** Whether a control effect other than the spirit seal, which only hinders its arts, holds the being. */
    static boolean controlled(LivingEntity entity) {
        return entity.m_21220_().stream().anyMatch(effect -> effect.m_19544_() instanceof ControlEffect
                && effect.m_19544_() != ModEffects.SPIRIT_SEAL.get());
    }

    /**
     * Whether the being is the NPC's enemy: a hostile creature, one that targets it, a wild
     * Xuanjin, or the escaped soul of a body it saw die.
     */
    static boolean enemy(PathfinderMob mob, LivingEntity other) {
        if (other == mob || !other.m_6084_() || mob.m_7307_(other)) return false;
        return other instanceof Enemy || other instanceof Mob hunter && hunter.m_5448_() == mob
                || other instanceof XuanjinZhengEntity beast && beast.ownerId() == null
                || other instanceof EscapedYuanyingCoreEntity core && NpcCombatKnowledge.witnessedCore(mob, core);
    }
}
