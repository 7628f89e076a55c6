/*
 * Combat logic for the Xuanjin beast companion, whether it fights as its own entity or through a
 * player who possesses it. Strikes go through hit(), which publishes a pierce fraction and the
 * striker in thread-locals while the hurt call runs, so penetration() and incoming() can tell the
 * companion's own blows apart. Commands and tick() read and write the companion-state tag: energy,
 * seal, cooldowns, the vortex timer and its Absorbed pool, and the Full flag. The event handlers
 * then use those tags to weaken attackers under dread, move damage into an active vortex, apply
 * elemental resistance, tag spell projectiles, expire the aura and reward kills.
 */
package com.example.immortal_cultivation_mod.companion;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatFeedbackEvents;
import com.example.immortal_cultivation_mod.entity.BeastMoveBlockBreaker;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.XuanjinZhengEntity;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;
import com.example.immortal_cultivation_mod.spell.DielangShield;
import com.example.immortal_cultivation_mod.spell.PlayerShieldManager;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class XuanjinCombat {
    /**
     * Modifier id for the dread slow on enemies; tick() removes it before adding it again, so one
     * copy is present per entity.
     */
    private static final ResourceLocation AURA = new ResourceLocation("immortal_cultivation_mod", "xuanjin_dread");
    /**
     * Modifier id shared by both full-energy attribute bonuses, so one removal call clears either
     * of them.
     */
    private static final ResourceLocation FULL = new ResourceLocation("immortal_cultivation_mod", "xuanjin_full");
    /**
     * Pierce fraction of the hit() call running on this thread; 0 outside any hit().
     */
    private static final ThreadLocal<Float> PIERCE = ThreadLocal.withInitial(() -> 0F);
    /**
     * Entity whose hit() call is running on this thread, or null; incoming() compares it to a
     * possessing player to skip the melee combo rules.
     */
    private static final ThreadLocal<LivingEntity> STRIKER = new ThreadLocal<>();

    private XuanjinCombat() {
    }

    /** Armor penetration fraction applied to the given damage source. */
    public static float penetration(DamageSource source) {
        if (source == null) return 0;
        // Inside hit(), damage caused by the current striker gets exactly the pierce passed to
        // hit(); a possessing player's damage of the checked type outside that gets at least 0.2.
        if (source.m_7639_() != null && source.m_7639_() == STRIKER.get()) return PIERCE.get();
        if (source.m_7639_() instanceof ServerPlayer p && XuanjinCompanion.possessing(p)
                && source.m_276093_(DamageTypes.f_268464_)) return Math.max(0.2F, PIERCE.get());
        return 0;
    }

    /**
     * Ranks an entity by realm: players and NPCs by cultivation level, the beast by its seal, and
     * anything else by its max health.
     */
    public static int realm(LivingEntity e) {
        if (e instanceof Player p)
            return CultivationLevels.getRealmIndex(ModAttachments.getData(p).cultivationLevel());
        if (e instanceof CultivationNpc n)
            return CultivationLevels.getRealmIndex(n.npcRealm());
        if (e instanceof XuanjinZhengEntity b)
            return b.seal() >= 6 ? 5 : Math.max(1, (XuanjinRules.stage(b.seal()).realmStage() + 2) / 3);
        float h = e.m_21233_();
        // Thresholds are checked from the top, so max health 2000 gives 3 (at least 1500, under
        // 8000), and 249 gives 1.
        return h >= 300000 ? 6 : h >= 50000 ? 5 : h >= 8000 ? 4 : h >= 1500 ? 3 : h >= 250 ? 2 : 1;
    }

    public static boolean spirit(LivingEntity e) {
        String id = BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).m_135815_();
        // Substring tests run on the registry path, so any id merely containing "soul" or "ghost"
        // counts as a spirit.
        return e.m_6095_().m_204039_(GameApi.UNDEAD) || id.contains("ghost") || id.contains("soul") || id.contains("shihun");
    }

    /**
     * Decides who a companion may attack; the exclusions on the first line hold even for a free
     * beast.
     */
    public static boolean enemy(LivingEntity actor, LivingEntity target) {
        if (target == actor || !target.m_6084_() || target.m_5833_()
                || (target instanceof Player p && p.m_7500_()) || target instanceof ArmorStand) return false;
        // A free beast has no owner to protect, so it treats every remaining living target as
        // hostile.
        if (actor instanceof XuanjinZhengEntity b && b.isFree()) return true;
        // A tamed beast judges hostility from its owner's side; a possessing player is its own
        // owner here.
        LivingEntity owner = actor instanceof XuanjinZhengEntity b ? b.owner() : actor;
        // A null owner or an alliance in either direction ends the check, so an ownerless tamed
        // beast attacks nothing.
        if (owner == null || target == owner || owner.m_7307_(target) || target.m_7307_(owner)) return false;
        if (target instanceof OwnableEntity pet && owner.m_20148_().equals(pet.m_21805_())) return false;
        if (target instanceof XuanjinZhengEntity b && owner.m_20148_().equals(b.ownerId())) return false;
        // Only the owner's last attacker, the owner's last target, monsters, and mobs targeting
        // the owner count; neutral creatures are left alone.
        return target == owner.m_21188_() || target == owner.m_21214_()
                || target instanceof Enemy || (target instanceof Mob mob && mob.m_5448_() == owner);
    }

    /**
     * Other entity kinds get a fresh tag that is never stored, so reads give defaults and writes
     * are lost.
     */
    public static CompoundTag state(LivingEntity e) {
        return e instanceof XuanjinZhengEntity b ? b.companionState()
                : e instanceof Player p ? XuanjinCompanion.state(p) : new CompoundTag();
    }

    /**
     * The box query is square, so the exact squared-distance test trims its corners; the list is
     * sorted nearest first, so index 0 is the closest enemy.
     */
    public static List<LivingEntity> enemies(LivingEntity actor, double radius) {
        return actor.m_9236_().m_6443_(LivingEntity.class, actor.m_20191_().m_82400_(radius),
                e -> enemy(actor, e) && actor.m_20280_(e) <= radius * radius)
                .stream().sorted(Comparator.comparingDouble(actor::m_20280_)).toList();
    }

    private static float power(CompoundTag s) {
        // Full-energy state raises every damage figure computed with this factor by 20%.
        return s.m_128471_("Full") ? 1.2F : 1F;
    }

    /**
     * Returns whether the target accepted the damage; false when a forcefield blocks the attack
     * path or the hurt call is refused.
     */
    public static boolean hit(LivingEntity actor, LivingEntity target, float raw, float pierce) {
        // The previous pierce and striker are saved so that a hit() nested inside this hurt call
        // gets them back in the finally block.
        float old = PIERCE.get();
        LivingEntity prevStriker = STRIKER.get();
        PIERCE.set(pierce);
        STRIKER.set(actor);
        try {
            // For piercing strikes (0.4 or more) the forcefield weighs an amount from the seal
            // stage's attack times 3 times power, not the raw damage.
            float attackPathAmount = pierce >= .4F
                    ? XuanjinRules.stage(state(actor).m_128451_("Seal")).attack() * 3F * power(state(actor))
                    : raw;
            if (ForcefieldCenterBehavior.interceptAttackPath(actor,
                    actor.m_20191_().m_82399_(), target.m_20191_().m_82399_(), attackPathAmount))
                return false;
            // Clearing the target's invulnerability ticks lets several strikes in the same few
            // ticks all land.
            target.f_19802_ = 0;
            // Players strike with a player-attack source and other actors with a mob-attack
            // source, which lets penetration() find them as the causing entity.
            boolean ok = target.m_6469_(actor instanceof Player p
                    ? actor.m_269291_().m_269075_(p) : actor.m_269291_().m_269333_(actor), raw);
            // Terrain impact needs a landed hit, a destructive realm of 3 or more, and a game time
            // at or past the stored ready tick; a missing key reads as 0 and is ready at once.
            if (ok && actor instanceof XuanjinZhengEntity beast
                    && actor.m_9236_() instanceof ServerLevel beastLevel
                    && BeastMoveBlockBreaker.destructiveRealm(beast) >= 3
                    && beastLevel.m_46467_() >= beast
                            .getPersistentData().m_128454_("BeastTerrainImpactReady")) {
                // The next impact is pushed 10 ticks ahead before the break, so rapid successive
                // hits cannot all dig.
                beast.getPersistentData().m_128356_("BeastTerrainImpactReady",
                        beastLevel.m_46467_() + 10L);
                // Piercing strikes carve a radius-3 sphere around the target and others radius 2.
                BeastMoveBlockBreaker.breakSphere(beastLevel, beast,
                        target.m_20182_(), pierce >= .4F ? 3D : 2D, 1.8D,
                        48, 12F);
            }
            return ok;
        } finally {
            PIERCE.set(old);
            if (prevStriker == null) {
                STRIKER.remove();
            } else {
                STRIKER.set(prevStriker);
            }
        }
    }

    /**
     * Basic attack loop: the Combo counter cycles claw, claw_right, bite, and each bite does 1.5
     * times damage and shoves, e.g. combo 3 gives 3 % 3 == 0.
     */
    public static void basic(XuanjinZhengEntity b, LivingEntity t) {
        CompoundTag s = b.companionState();
        int combo = s.m_128451_("Combo") + 1;
        s.m_128405_("Combo", combo);
        float dmg = XuanjinRules.stage(b.seal()).attack() * (combo % 3 == 0 ? 1.5F : 1F) * power(s);
        // From seal 3, stored Charged adds flat damage limited by current Energy, e.g. Energy 300
        // and Charged 500 add 300 and spend 300; Charged is then zeroed whatever was spent.
        if (b.seal() >= 3 && s.m_128451_("Charged") > 0) {
            int spent = Math.min(s.m_128451_("Energy"), s.m_128451_("Charged"));
            dmg += spent;
            XuanjinCompanion.spend(s, spent);
            s.m_128405_("Charged", 0);
        }
        b.action(combo % 3 == 0 ? "bite" : combo % 3 == 1 ? "claw" : "claw_right", 20);
        XuanjinVisuals.emit(b, combo % 3 == 0 ? XuanjinPayloads.EffectKind.BITE
                : XuanjinPayloads.EffectKind.CLAW, t.m_20191_().m_82399_(), 14);
        if (hit(b, t, dmg, .2F) && combo % 3 == 0) shove(b, t, 3);
    }

    /**
     * Knocks the target horizontally away from the attacker with a fixed upward lift; power 3
     * gives a horizontal speed of 1.35 plus 0.45 up. Setting the hurt-marked flag sends the new
     * velocity to clients.
     */
    private static void shove(LivingEntity a, LivingEntity t, double power) {
        Vec3 d = t.m_20182_().m_82546_(a.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        t.m_20256_(d.m_82490_(power * .45).m_82520_(0, .45, 0)); t.f_19864_ = true;
    }

    /**
     * Only the beast entity has animation clips; a possessing player skips them.
     */
    private static void animate(LivingEntity actor, String clip, int ticks) {
        if (actor instanceof XuanjinZhengEntity beast) beast.action(clip, ticks);
    }

    /**
     * Runs a named ability for an actor that shares the given state; returns true when it ran. The
     * cooldown is set at the end only when a case falls through, so every early return spends
     * nothing further.
     */
    public static boolean command(LivingEntity actor, CompoundTag s, String id, ServerPlayer player) {
        long now = actor.m_9236_().m_46467_();
        if (!XuanjinCompanion.ready(s, id, now)) return false;
        int seal = s.m_128451_("Seal");
        switch (id) {
            case "claw" -> {
                // Targets must be within 12 blocks and in line of sight; the nearest one is
                // struck.
                List<LivingEntity> targets = enemies(actor, 12).stream().filter(actor::m_142582_).toList();
                if (targets.isEmpty()) return false;
                // Seal 6 costs a flat 800; otherwise a fifth of the stage's energy with a floor of
                // 20, e.g. 500 energy costs 100.
                int cost = seal == 6 ? 800 : Math.max(20, XuanjinRules.stage(seal).energy() / 5);
                if (!XuanjinCompanion.spend(s, cost)) return false;
                LivingEntity target = GameApi.getFirst(targets);
                // Blocking, shielded, owned or construct-like targets (by registry path) take
                // triple rather than double stage attack.
                boolean defense = target.m_21254_()
                        || (target instanceof ServerPlayer p && PlayerShieldManager.totalAmount(p) > 0)
                        || DielangShield.hasShield(target)
                        || target instanceof OwnableEntity
                        || BuiltInRegistries.f_256780_.m_7981_(target.m_6095_()).m_135815_()
                        .matches(".*(formation|guardian|summon|clone|shadow).*");
                float dmg = XuanjinRules.stage(seal).attack()
                        * (defense ? 3 : 2) * power(s);
                // A blocking player's shield is disabled before the strike so the claw is not
                // simply blocked.
                if (target instanceof Player p && p.m_21254_()) p.m_36384_(true);
                if (hit(actor, target, dmg, .4F)) {
                    shove(actor, target, 3);
                    // Slowness for 40 ticks at amplifier 3 follows only a strike that landed.
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 3));
                }
                animate(actor, "claw", 20);
                XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.CLAW,
                        target.m_20191_().m_82399_(), 16);
            }
            // Roar: a box spans 32 blocks along the look direction and is widened by the roar
            // radius, then inRoarCone narrows it to the cone. The roar has no failure path, so it
            // takes its cooldown even when nobody is caught.
            case "voice" -> {
                Vec3 eye = actor.m_146892_(), look = actor.m_20154_().m_82541_();
                AABB box = new AABB(eye, eye.m_82549_(look.m_82490_(32)))
                        .m_82400_(XuanjinRules.roarRadius(32));
                for (LivingEntity target : actor.m_9236_().m_6443_(LivingEntity.class, box, e ->
                        enemy(actor, e) && XuanjinRules.inRoarCone(eye, look,
                                e.m_20191_().m_82399_(), e.m_20205_() * .5))) {
                    // Realm 6 or higher ignores the roar entirely.
                    if (realm(target) >= 6) continue;
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1));
                    // Mobs below realm 5 drop their target and are sent walking 8 blocks directly
                    // away from the actor.
                    if (target instanceof Mob mob && realm(target) < 5) {
                        mob.m_6710_(null);
                        Vec3 push = target.m_20182_().m_82546_(actor.m_20182_()).m_82541_().m_82490_(8);
                        mob.m_21573_().m_26519_(target.m_20185_() + push.f_82479_,
                                target.m_20186_(), target.m_20189_() + push.f_82481_, 1.3);
                    }
                }
                animate(actor, "roar", 30);
                XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.ROAR, 56);
            }
            // Five tail strikes are shared round-robin among up to five nearest enemies, e.g. two
            // targets get counts 3 and 2, so 6000 and 4000 damage times power, with no pierce.
            case "tails" -> {
                List<LivingEntity> targets = enemies(actor, 8);
                if (targets.isEmpty()) return false;
                int n = Math.min(5, targets.size());
                int[] counts = new int[n];
                for (int i = 0; i < 5; i++) counts[i % n]++;
                for (int i = 0; i < n; i++)
                    hit(actor, targets.get(i), 2000 * counts[i] * power(s), 0);
                animate(actor, "tail_strike", 26);
                XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.TAILS,
                        GameApi.getFirst(targets).m_20191_().m_82399_(), 24);
            }
            case "devour" -> {
                // Devour is refused at 90% health or more.
                if (actor.m_21223_() >= actor.m_21233_() * .9F) return false;
                List<ExperienceOrb> orbs = actor.m_9236_().m_6443_(ExperienceOrb.class,
                        actor.m_20191_().m_82400_(10), e -> actor.m_20280_(e) <= 100);
                // It needs an experience orb within 10 blocks or the LooseEnergy flag set by
                // absorbing or killing; at most one orb is consumed.
                if (orbs.isEmpty() && !s.m_128471_("LooseEnergy")) return false;
                if (!orbs.isEmpty()) GameApi.getFirst(orbs).m_146870_();
                s.m_128379_("LooseEnergy", false);
                // Heals a quarter of the stage's health capped at 5000, and grants 1000 energy.
                actor.m_5634_(Math.min(5000, XuanjinRules.stage(seal).health() * .25F));
                XuanjinCompanion.energy(s, 1000);
                animate(actor, "devour", 32);
                XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.DEVOUR, 30);
            }
            case "vortex" -> {
                // A vortex cannot start while one is running or while an unspent Absorbed pool
                // remains; it costs 2500 energy and lasts 100 ticks until tick() ends it.
                if (s.m_128454_("VortexUntil") > now || s.m_128457_("Absorbed") > 0
                        || !XuanjinCompanion.spend(s, 2500)) return false;
                s.m_128350_("Absorbed", 0); s.m_128356_("VortexUntil", now + 100);
                s.m_128379_("VortexReady", false);
                animate(actor, "devour", 100);
                XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.VORTEX, 100);
            }
            // Releases the Absorbed pool once the vortex has ended and is ready; with a full 40000
            // pool, swallow heals 16000, return deals 30000 per enemy and refine adds 8000 qi.
            case "swallow", "return", "refine" -> {
                if (s.m_128454_("VortexUntil") > now || !s.m_128471_("VortexReady")) return false;
                float amount = s.m_128457_("Absorbed");
                if (id.equals("swallow")) {
                    actor.m_5634_(Math.min(16000, amount * .4F));
                    XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.DEVOUR, 24);
                    animate(actor, "devour", 24);
                } else if (id.equals("return")) {
                    // Return centres on the nearest enemy within 32 and hits every enemy within 8
                    // blocks of it.
                    List<LivingEntity> nearby = enemies(actor, 32);
                    if (nearby.isEmpty()) return false;
                    Vec3 c = GameApi.getFirst(nearby).m_20182_();
                    for (LivingEntity e : actor.m_9236_().m_6443_(LivingEntity.class,
                            GameApi.getFirst(nearby).m_20191_().m_82400_(8),
                            e -> enemy(actor, e) && e.m_20182_().m_82557_(c) <= 64))
                        hit(actor, e, Math.min(30000, amount * .75F), 0);
                    XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.RETURN,
                            GameApi.getFirst(nearby).m_20191_().m_82399_(), 24);
                    animate(actor, "roar", 30);
                } else {
                    // Refine turns the pool into the possessing player's qi, so without a player
                    // it fails and the pool is kept.
                    if (player == null) return false;
                    ModAttachments.CultivationData data = ModAttachments.getData(player);
                    int max = CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi()
                            + data.maxQiBonus();
                    // Qi is capped at the level's max plus the player's bonus, so excess over that
                    // is lost.
                    ModAttachments.setData(player, data.withQi(Math.min(max, data.qi()
                            + Math.min(8000, (int) (amount * .2F)))));
                    ServerEvents.syncPlayerData(player);
                    XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.REFINE, 24);
                    animate(actor, "devour", 24);
                }
                s.m_128350_("Absorbed", 0); s.m_128379_("VortexReady", false);
                // releasing the vortex charge starts no cooldown
                return true;
            }
            case "dash" -> {
                // Dash is only for a possessing player and costs 200 energy; it sets velocity to
                // 1.8 along the look direction.
                if (!(actor instanceof ServerPlayer p) || !XuanjinCompanion.possessing(p)
                        || !XuanjinCompanion.spend(s, 200)) return false;
                Vec3 d = p.m_20154_().m_82541_(); p.m_20256_(d.m_82490_(1.8));
                p.f_19864_ = true;
                CombatFeedbackEvents.dashStarted(p, d, .7F, 18);
                XuanjinVisuals.emit(p, XuanjinPayloads.EffectKind.DASH,
                        p.m_146892_().m_82549_(d.m_82490_(6)), 12);
            }
            // Unknown ids fail without spending energy or starting a cooldown.
            default -> { return false; }
        }
        XuanjinCompanion.cooldown(s, id, now); return true;
    }

    /**
     * Ends the vortex: a zero VortexUntil makes tick() skip the vortex block, and VortexReady
     * unlocks the release commands.
     */
    public static void finishVortex(CompoundTag s) {
        s.m_128356_("VortexUntil", 0L); s.m_128379_("VortexReady", true);
    }

    /**
     * Removes the full-energy modifiers from both attributes; the cleanup handler uses it for
     * players who are no longer possessing.
     */
    public static void clearFullBonuses(LivingEntity actor) {
        for (Attribute attribute : List.of(Attributes.f_22284_, Attributes.f_22279_)) {
            AttributeInstance instance = actor.m_21051_(attribute);
            if (instance != null) AttributeBridge.removeModifier(instance, FULL);
        }
    }

    /**
     * Moves part of a damage amount into the Absorbed pool, capped at 40000 in total; returns what
     * was taken so the caller subtracts it. E.g. pool 39000, damage 5000, fraction 0.5 takes 1000,
     * not 2500.
     */
    public static float absorb(CompoundTag s, float damage, float fraction) {
        float amount = Math.min(Math.max(0, 40000 - s.m_128457_("Absorbed")),
                Math.max(0, damage * fraction));
        s.m_128350_("Absorbed", s.m_128457_("Absorbed") + amount);
        return amount;
    }

    /**
     * Per-tick update of one companion state; its periodic work runs on game times divisible by 10
     * and 4.
     */
    public static void tick(LivingEntity actor, CompoundTag s) {
        long now = actor.m_9236_().m_46467_();
        int seal = s.m_128451_("Seal");
        // Full can be true only at seal 6; fullEnergy also receives the previous flag.
        boolean full = seal == 6 && XuanjinRules.fullEnergy(s.m_128471_("Full"), s.m_128451_("Energy"));
        s.m_128379_("Full", full);
        for (Attribute attribute : List.of(Attributes.f_22284_, Attributes.f_22279_)) {
            AttributeInstance instance = actor.m_21051_(attribute);
            if (instance == null) continue;
            // Adding only when absent and removing when not full keeps at most one bonus per
            // attribute across repeated ticks: flat +100 on the first attribute, +15% total on the
            // second.
            if (full && !AttributeBridge.hasModifier(instance, FULL)) {
                instance.m_22118_(AttributeBridge.modifier(FULL,
                        attribute == Attributes.f_22284_ ? 100 : .15,
                        attribute == Attributes.f_22284_
                                ? AttributeModifier.Operation.ADDITION
                                : AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
            if (!full) AttributeBridge.removeModifier(instance, FULL);
        }
        // At seal 4 and up the dread aura hits enemies within 16 blocks; realm 6 is immune, and
        // below seal 6 enemies at or above the actor's realm are spared too.
        if (seal >= 4 && now % 10 == 0) for (LivingEntity e : enemies(actor, 16)) {
            if (realm(e) >= 6 || (seal < 6 && realm(e) >= realm(actor))) continue;
            CompoundTag t = e.getPersistentData();
            float amount = XuanjinRules.auraDamage(realm(e), spirit(e));
            // Keeps the stronger of an unexpired dread value and the new one; the 15-tick expiry
            // outlasts the 10-tick pulse, so dread stays on while the enemy remains near.
            t.m_128350_("XuanjinDread", Math.max(t.m_128454_("XuanjinDreadUntil") > now
                    ? t.m_128457_("XuanjinDread") : 0, amount));
            t.m_128356_("XuanjinDreadUntil", now + 15);
            AttributeInstance speed = e.m_21051_(Attributes.f_22279_);
            // The slow is removed and re-added so its size follows the enemy's current realm.
            if (speed != null) { AttributeBridge.removeModifier(speed, AURA);
                speed.m_22118_(AttributeBridge.modifier(AURA,
                        -XuanjinRules.auraSpeed(realm(e)),
                        AttributeModifier.Operation.MULTIPLY_TOTAL)); }
        }
        // An expired vortex is finished and the beast's owner is told; while it runs, non-arrow
        // projectiles from enemies within 10 blocks are tagged with the holder and end time for
        // incoming() to follow.
        if (s.m_128454_("VortexUntil") > 0) {
            if (s.m_128454_("VortexUntil") <= now) {
                finishVortex(s);
                if (actor instanceof XuanjinZhengEntity b && b.owner() != null)
                    XuanjinCompanion.tell(b.owner(), "vortex_ready");
            } else for (Projectile projectile : actor.m_9236_().m_6443_(Projectile.class,
                    actor.m_20191_().m_82400_(10), p -> actor.m_20280_(p) <= 100)) {
                if (!(projectile.m_19749_() instanceof LivingEntity owner)
                        || !enemy(actor, owner) || projectile instanceof AbstractArrow) continue;
                projectile.getPersistentData().m_128362_("XuanjinVortex", actor.m_20148_());
                projectile.getPersistentData().m_128356_("XuanjinVortexUntil", s.m_128454_("VortexUntil"));
            }
        }
        // On game times divisible by 4, a ring of 12 particles in front of the eyes shows a ready
        // pool; its radius grows from 0.25 to 0.9 at 40000, e.g. 20000 gives 0.575, and it turns
        // 0.08 rad per tick.
        if (s.m_128471_("VortexReady") && s.m_128457_("Absorbed") > 0
                && now % 4 == 0 && actor.m_9236_() instanceof ServerLevel level) {
            Vec3 center = actor.m_146892_().m_82549_(actor.m_20154_().m_82490_(1.5));
            double scale = .25 + .65 * Math.min(1, s.m_128457_("Absorbed") / 40000F);
            for (int i = 0; i < 12; i++) {
                double angle = i * Math.PI / 6 + now * .08;
                level.m_8767_(ParticleTypes.f_123745_, center.f_82479_ + Math.cos(angle) * scale,
                        center.f_82480_ + Math.sin(angle) * scale, center.f_82481_, 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Maps a damage source to an element name: exact fall and lightning types and the fire tag
     * first, then keyword patterns over the message id, direct entity type, caster's current spell
     * element and any projectile element tag. Patterns are tried in order, so text with both
     * "fire" and "thunder" gives lightning.
     */
    public static String element(DamageSource source) {
        if (source.m_276093_(DamageTypes.f_268671_)) return "fall";
        if (source.m_276093_(DamageTypes.f_268450_)) return "lightning";
        if (source.m_269533_(DamageTypeTags.f_268745_)) return "fire";
        String id = (source.m_19385_() + " " + (source.m_7640_() == null ? ""
                : BuiltInRegistries.f_256780_.m_7981_(source.m_7640_().m_6095_()).m_135815_()));
        id += " " + CenterEffectSupport.currentSpellElement(source.m_7639_());
        if (source.m_7640_() instanceof Projectile projectile)
            id += " " + projectile.getPersistentData().m_128461_("XuanjinSpellElement");
        if (id.matches(".*(lightning|thunder|lei|雷).*")) return "lightning";
        if (id.matches(".*(poison|毒).*")) return "poison";
        if (id.matches(".*(soul|ghost|魂).*")) return "soul";
        if (id.matches(".*(frost|ice|bing|冰).*")) return "ice";
        if (id.matches(".*(water|shui|水).*")) return "water";
        if (id.matches(".*(dark|shadow|暗).*")) return "dark";
        if (id.matches(".*(light_beam|光).*")) return "light";
        if (id.matches(".*(wood|木).*")) return "wood";
        if (id.matches(".*(wind|feng|风).*")) return "wind";
        if (id.matches(".*(earth|rock|土).*")) return "earth";
        if (id.matches(".*(metal|金).*")) return "metal";
        if (id.matches(".*(fire|flame|火).*")) return "fire";
        return "physical";
    }

    /**
     * Sorts a source into the absorption kinds absorbFraction takes; lightning is checked before
     * projectile, so a lightning projectile counts as lightning.
     */
    private static String absorbKind(DamageSource source) {
        if (element(source).equals("lightning")) return "lightning";
        if (source.m_7640_() instanceof Projectile && !(source.m_7640_() instanceof AbstractArrow))
            return "projectile";
        return source.m_269533_(DamageTypeTags.f_268415_)
                || source.m_276093_(DamageTypes.f_268515_)
                || source.m_276093_(DamageTypes.f_268530_) ? "aoe" : "physical";
    }

    /**
     * HIGH priority, so these changes to the amount come before normal-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void incoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        DamageSource source = event.getSource(); LivingEntity target = event.getEntity();
        long now = level.m_46467_();
        float amount = event.getAmount();
        if (source.m_7639_() instanceof LivingEntity attacker) {
            CompoundTag t = attacker.getPersistentData();
            // A dreaded attacker's damage is cut by its dread fraction, e.g. dread 0.3 turns 100
            // into 70.
            if (t.m_128454_("XuanjinDreadUntil") > now)
                amount *= 1 - t.m_128457_("XuanjinDread");
            // STRIKER is this player only inside his own hit() call, so those strikes (tails and
            // return among them) skip the possession melee rules, as the beast's own strikes do.
            if (attacker instanceof ServerPlayer p && XuanjinCompanion.possessing(p)
                    && source.m_276093_(DamageTypes.f_268464_) && STRIKER.get() != p) {
                // Possession melee is gated to one swing per 36 ticks by cancelling earlier ones;
                // each landed swing steps the combo, raising damage to at least 4500, or 6750 on
                // every third swing, times power.
                CompoundTag s = state(p);
                if (s.m_128454_("PossessionAttackAt") > now) {
                    event.setCanceled(true); return;
                }
                s.m_128356_("PossessionAttackAt", now + 36);
                int combo = s.m_128451_("Combo") + 1; s.m_128405_("Combo", combo);
                amount = Math.max(amount, (combo % 3 == 0 ? 6750 : 4500) * power(s));
                if (combo % 3 == 0) shove(p, target, 3);
            }
        }
        // Picks a vortex holder: a tagged, unexpired projectile leads back to the entity whose
        // UUID it carries; otherwise non-physical damage looks for an active beast vortex, then a
        // possessing player's, within 10 blocks of the target.
        LivingEntity holder = null;
        if (source.m_7640_() instanceof Projectile projectile
                && projectile.getPersistentData().m_128403_("XuanjinVortex")
                && projectile.getPersistentData().m_128454_("XuanjinVortexUntil") > now
                && level.m_8791_(projectile.getPersistentData()
                        .m_128342_("XuanjinVortex")) instanceof LivingEntity owner) holder = owner;
        if (holder == null && !absorbKind(source).equals("physical")) {
            for (XuanjinZhengEntity b : level
                    .m_6443_(XuanjinZhengEntity.class, target.m_20191_().m_82400_(10),
                            b -> b.m_20280_(target) <= 100
                                    && b.companionState().m_128454_("VortexUntil") > now)) {
                // Damage with no causing entity is taken by the first holder found; otherwise the
                // causer must be the holder's enemy.
                if (source.m_7639_() == null || source.m_7639_() instanceof LivingEntity caster
                        && enemy(b, caster)) { holder = b; break; }
            }
            if (holder == null) for (ServerPlayer p : level.m_6907_()) {
                if (XuanjinCompanion.possessing(p) && state(p).m_128454_("VortexUntil") > now
                        && p.m_20280_(target) <= 100 && (source.m_7639_() == null
                        || source.m_7639_() instanceof LivingEntity c && enemy(p, c))) {
                    holder = p; break;
                }
            }
        }
        // The holder is checked again, since a tagged projectile can outlive its holder's life,
        // possession or vortex.
        if (holder != null && holder.m_6084_() && (!(holder instanceof Player hp)
                || XuanjinCompanion.possessing(hp)) && state(holder).m_128454_("VortexUntil") > now) {
            // With no living causer the attacker realm passed to absorbFraction is 0.
            int attackerRealm = source.m_7639_() instanceof LivingEntity e ? realm(e) : 0;
            amount -= absorb(state(holder), amount,
                    XuanjinRules.absorbFraction(absorbKind(source), attackerRealm));
            // Absorbing sets LooseEnergy, which lets devour work without an orb.
            state(holder).m_128379_("LooseEnergy", true);
        }
        // The beast entity and a possessing player both take the companion's resistances below.
        boolean beast = target instanceof XuanjinZhengEntity
                || target instanceof ServerPlayer p && XuanjinCompanion.possessing(p);
        if (beast) {
            CompoundTag s = state(target); String element = element(source);
            // Below seal 3 lightning passes in full; otherwise the element's resistance multiplier
            // applies.
            float multiplier = element.equals("lightning") && s.m_128451_("Seal") < 3
                    ? 1 : XuanjinRules.resistance(element);
            float prevented = amount * (1 - multiplier); amount *= multiplier;
            if (element.equals("lightning") && s.m_128451_("Seal") >= 3) {
                // From seal 3 the lightning damage prevented becomes energy and Charged, with
                // Charged capped at 2000 for the next basic attack.
                int restored = XuanjinRules.lightningEnergy(prevented);
                XuanjinCompanion.energy(s, restored);
                s.m_128405_("Charged", Math.min(2000, s.m_128451_("Charged") + restored));
            }
            // In full-energy state, damage that is elemental or of a non-physical kind is cut by a
            // further 20%.
            if (s.m_128471_("Full") && (!element.equals("physical")
                    || !absorbKind(source).equals("physical"))) amount *= .8F;
        }
        // Clamped at zero because the dread cut can drive the amount negative.
        event.setAmount(Math.max(0, amount));
    }

    /**
     * Gives each newly spawned non-arrow projectile from a player the element of the spell being
     * cast, or of a spell cast within the last tick, for element() to read later; projectiles
     * already tagged are skipped.
     */
    @SubscribeEvent public static void launched(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof Projectile projectile)
                || projectile instanceof AbstractArrow
                || projectile.getPersistentData().m_128441_("XuanjinSpellElement")) return;
        if (projectile.m_19749_() instanceof Player owner) {
            String element = CenterEffectSupport.currentSpellElement(owner);
            if (element.isEmpty() && owner.m_9236_().m_46467_()
                    - owner.getPersistentData().m_128454_("MagicCenterLastSpellTime") <= 1L)
                element = owner.getPersistentData()
                        .m_128461_("MagicCenterLastSpellElement");
            projectile.getPersistentData().m_128359_("XuanjinSpellElement", element);
        }
    }

    /**
     * Denies one specific effect on the beast and on possessing players.
     */
    @SubscribeEvent public static void effects(MobEffectEvent.Applicable event) {
        if ((event.getEntity() instanceof XuanjinZhengEntity
                || event.getEntity() instanceof Player p && XuanjinCompanion.possessing(p))
                && AttributeBridge.effectIs(event.getEffectInstance().m_19544_(), MobEffects.f_19614_))
            event.setResult(Event.Result.DENY);
    }

    /**
     * Ends expired dread on any living entity by dropping its tags and slow, and strips
     * full-energy bonuses from players who are not possessing.
     */
    @SubscribeEvent public static void cleanup(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity e) || e.m_9236_().f_46443_) return;
        CompoundTag t = e.getPersistentData(); long now = e.m_9236_().m_46467_();
        if (t.m_128441_("XuanjinDreadUntil") && t.m_128454_("XuanjinDreadUntil") <= now) {
            t.m_128473_("XuanjinDreadUntil"); t.m_128473_("XuanjinDread");
            AttributeInstance speed = e.m_21051_(Attributes.f_22279_);
            if (speed != null) AttributeBridge.removeModifier(speed, AURA);
        }
        if (e instanceof Player p && !XuanjinCompanion.possessing(p)) clearFullBonuses(p);
    }

    /**
     * LOWEST priority, so kills cancelled by other listeners are not expected to reach this.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void kill(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (event.getSource().m_7639_() instanceof XuanjinZhengEntity b) {
            CompoundTag s = b.companionState();
            // A beast kill gives a tenth of the victim's max health as energy, clamped between 5
            // and 500, e.g. 2000 max health gives 200, and sets LooseEnergy.
            XuanjinCompanion.energy(s, Math.max(5, Math.min(500,
                    (int) event.getEntity().m_21233_() / 10))); s.m_128379_("LooseEnergy", true);
            // Only a tamed beast with an owner present gains Trust, one per monster kill, up to
            // 100.
            if (!b.isFree() && b.owner() != null
                    && event.getEntity() instanceof Enemy)
                s.m_128405_("Trust", Math.min(100, s.m_128451_("Trust") + 1));
        }
    }
}
