/*
 * Runs a time domain around a caster whose stage is high enough: the caster gets a short, renewed
 * effect and boosted attributes, living enemies within 30 blocks are slowed, and enemy projectiles
 * in range are pinned in place. toggle starts a sustained domain that is paid up front and then
 * every 20 ticks, while activateTimed starts or extends an unpaid domain that ends at a set game
 * time. tick must be called each server tick to refresh, charge and expire the domain. State lives
 * in static UUID-keyed maps shared by all casters, and each slowed target or frozen projectile
 * records which casters hold it, so it is undone only when none still covers it.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.network.SpellRibbonPayload;
import com.example.immortal_cultivation_mod.network.SpellVfxPayloads;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 时序迟流：需金丹后期。
 *
 * 开启后时间领域跟随施法者移动，半径 30 格内存活的敌对实体会被迟缓，施法者自身的
 * 移动、飞行和攻速提升。领域内的敌方投射物被冻结，离开领域或关闭后按原运动状态恢复。
 */
public final class ShixuChiliu {
    /**
     * Range in blocks as true distance; the box query is grown by it, and the squared form trims
     * that box down to a sphere.
     */
    public static final double DOMAIN_RADIUS = 30.0;

    private static final double RADIUS_SQUARED = DOMAIN_RADIUS * DOMAIN_RADIUS;
    /**
     * Charged when toggled on and again every 20 ticks while a toggled domain runs; timed domains
     * skip the periodic charge.
     */
    private static final int QI_PER_SECOND = 500;
    /**
     * The caster effect lasts 40 ticks and is renewed on each tick, so it lapses within 2 seconds
     * if tick stops being called.
     */
    private static final int EFFECT_REFRESH_TICKS = 40;
    /**
     * MULTIPLY_TOTAL scales an attribute by 1 + amount, so 2.0 triples the caster's value, e.g.
     * 0.1 becomes 0.3.
     */
    private static final double CASTER_TIME_MULTIPLIER = 2.0;
    /**
     * Leaves enemies at 5% of their value, e.g. 0.1 becomes 0.005.
     */
    private static final double ENEMY_TIME_MULTIPLIER = -0.95;

    /**
     * Fixed ids let addModifier detect a modifier that is already present and let removal target
     * only this spell's modifiers.
     */
    private static final ResourceLocation CASTER_MOVEMENT_MODIFIER = id("shixu_chiliu_caster_movement");
    private static final ResourceLocation CASTER_FLYING_MODIFIER = id("shixu_chiliu_caster_flying");
    private static final ResourceLocation CASTER_ATTACK_MODIFIER = id("shixu_chiliu_caster_attack");
    private static final ResourceLocation ENEMY_MOVEMENT_MODIFIER = id("shixu_chiliu_enemy_movement");
    private static final ResourceLocation ENEMY_FLYING_MODIFIER = id("shixu_chiliu_enemy_flying");
    private static final ResourceLocation ENEMY_ATTACK_MODIFIER = id("shixu_chiliu_enemy_attack");

    /**
     * Casters with a running domain; only the key is consulted, and the value put here is always
     * true.
     */
    private static final Map<UUID, Boolean> ACTIVE = new HashMap<>();
    /**
     * Game time at which a timed domain ends; an active caster with no entry here has a toggled,
     * paid domain.
     */
    private static final Map<UUID, Long> TIMED_UNTIL = new HashMap<>();
    /**
     * Keyed by target UUID; each entry lists the casters currently slowing that target.
     */
    private static final Map<UUID, SlowedTarget> SLOWED_TARGETS = new HashMap<>();
    /**
     * Keyed by projectile UUID; each entry keeps the motion captured at first freeze and the
     * casters currently holding it.
     */
    private static final Map<UUID, FrozenProjectile> FROZEN_PROJECTILES = new HashMap<>();

    private ShixuChiliu() {
    }

    /**
     * Returns true when the domain is switched off or on, and false when the stage is too low or
     * the spend fails. Toggling off also ends a timed domain, since ACTIVE holds both kinds.
     */
    public static boolean toggle(ServerPlayer player) {
        UUID casterId = player.m_20148_();
        // remove doubles as the active check, so the off path never reaches the requirement or
        // cost checks.
        if (ACTIVE.remove(casterId) != null) {
            stop(player);
            return true;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!meetsRequirement(data.cultivationLevel())) {
            return false;
        }
        if (!ServerEvents.spendSpellQiOrBlood(player, data, QI_PER_SECOND)) {
            player.m_213846_(Component.m_237115_("message.immortal_cultivation_mod.not_enough_qi"));
            return false;
        }
        // Drops any leftover expiry so tick treats this as a sustained domain and charges it every
        // second.
        TIMED_UNTIL.remove(casterId);
        ACTIVE.put(casterId, true);
        refreshCaster(player);
        applyDomain(player);
        // Integer.MAX_VALUE keeps the client field up until clear sends 0.
        show(player, Integer.MAX_VALUE);
        ServerEvents.syncPlayerData(player);
        return true;
    }

    /**
     * Expiry and death are checked before any refresh, and the charge comes only after the domain
     * has been applied for this tick.
     */
    public static void tick(ServerPlayer player) {
        if (!ACTIVE.containsKey(player.m_20148_())) {
            return;
        }
        Long timedUntil = TIMED_UNTIL.get(player.m_20148_());
        // Compares game time with the stored end, so a domain ending at 1200 stops on the first
        // tick at game time 1200 or later.
        if (!player.m_6084_() || (timedUntil != null && player.m_9236_().m_46467_() >= timedUntil)) {
            stop(player);
            return;
        }

        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Checked on every tick, so a caster whose stage falls below the requirement loses the
        // domain.
        if (!meetsRequirement(data.cultivationLevel())) {
            stop(player);
            return;
        }
        refreshCaster(player);
        applyDomain(player);
        // Only sustained domains pay, and only when the caster's tick counter is a multiple of 20,
        // which gives 500 Qi per second.
        if (timedUntil == null && player.f_19797_ % 20 == 0) {
            if (!ServerEvents.spendSustainedQiOrBlood(player, data, QI_PER_SECOND)) {
                stop(player);
                player.m_213846_(Component.m_237115_("message.immortal_cultivation_mod.not_enough_qi"));
                return;
            }
            ServerEvents.syncPlayerData(player);
        }
    }

    /**
     * Grants a domain for durationTicks without charging Qi, and extends an unexpired timed domain
     * rather than replacing it. A running toggled domain becomes timed, so it stops being charged
     * and ends at the new expiry.
     */
    public static void activateTimed(ServerPlayer player, int durationTicks) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!meetsRequirement(data.cultivationLevel())) {
            return;
        }
        UUID casterId = player.m_20148_();
        ACTIVE.put(casterId, true);
        long now = player.m_9236_().m_46467_();
        long current = TIMED_UNTIL.getOrDefault(casterId, now);
        // Extends from the later of now and the old end, with a duration of at least 1. With now
        // at 1000: an end of 1100 plus 200 ticks gives 1300, a past end of 900 plus 200 gives
        // 1200, and a duration of 0 gives 1001.
        TIMED_UNTIL.put(casterId, Math.max(now, current) + Math.max(1, durationTicks));
        refreshCaster(player);
        applyDomain(player);
        // Sends the whole remaining time, 300 ticks in the first example, so the client field ends
        // together with the domain.
        show(player, (int) (TIMED_UNTIL.get(casterId) - now));
        ServerEvents.syncPlayerData(player);
    }

    /**
     * Undoes this caster's domain without syncing player data; stop adds the sync afterwards.
     */
    public static void clear(ServerPlayer player) {
        UUID casterId = player.m_20148_();
        ACTIVE.remove(casterId);
        TIMED_UNTIL.remove(casterId);
        player.m_21195_(ModEffects.SHIXU_CHILIU.get());
        show(player, 0);
        removeCasterModifiers(player);
        // Empty current sets remove this caster from every slowed target and frozen projectile,
        // and release those that no other caster still holds.
        releaseCasterTargets(casterId, Set.of(), Set.of());
    }

    /**
     * Shows the domain round the caster to the clients around for the ticks, so the particles in it
     * slow down (TemporalSlowflowClient); 0 ends it there.
     */
    private static void show(ServerPlayer caster, int ticks) {
        SpellVfxPayloads.sendNear(caster.m_284548_(), caster.m_20182_(), new SpellRibbonPayload(
                caster.m_284548_().m_46472_().m_135782_(), "shixu_chiliu", caster.m_20182_(), new Vec3(0.0D, 0.0D, 1.0D),
                caster.m_19879_(), ticks, (float) DOMAIN_RADIUS));
    }

    /** Pins a frozen projectile at its anchor with no velocity and no gravity. */
    public static void holdIfFrozen(Projectile projectile) {
        FrozenProjectile frozen = FROZEN_PROJECTILES.get(projectile.m_20148_());
        // Does nothing for a projectile that is untracked, removed or no longer held, so it can be
        // called with any projectile.
        if (frozen == null || frozen.controllers.isEmpty() || projectile.m_213877_()) {
            return;
        }
        projectile.m_6034_(frozen.anchor.f_82479_, frozen.anchor.f_82480_, frozen.anchor.f_82481_);
        projectile.m_20256_(Vec3.f_82478_);
        // Gravity is turned off so the pinned projectile gains no downward motion;
        // restoreProjectile puts the saved flag back.
        projectile.m_20242_(true);
    }

    private static void stop(ServerPlayer player) {
        clear(player);
        ServerEvents.syncPlayerData(player);
    }

    /**
     * Each call renews the 40-tick effect, while the modifier adds do nothing after the first
     * because addModifier skips ids that are already present.
     */
    private static void refreshCaster(ServerPlayer player) {
        player.m_7292_(new MobEffectInstance(ModEffects.SHIXU_CHILIU.get(), EFFECT_REFRESH_TICKS, 0, false, false, true));
        addModifier(player, Attributes.f_22279_, CASTER_MOVEMENT_MODIFIER, CASTER_TIME_MULTIPLIER);
        addModifier(player, Attributes.f_22280_, CASTER_FLYING_MODIFIER, CASTER_TIME_MULTIPLIER);
        addModifier(player, Attributes.f_22283_, CASTER_ATTACK_MODIFIER, CASTER_TIME_MULTIPLIER);
    }

    /**
     * Rebuilds this caster's coverage on every call, and anything it held last time but not now is
     * released at the end.
     */
    private static void applyDomain(ServerPlayer caster) {
        UUID casterId = caster.m_20148_();
        // The caster's bounding box is grown by 30 on every side, and the distance filter trims
        // its corners: a mob 25 blocks along both x and z is inside the box but about 35.4 blocks
        // away.
        AABB bounds = caster.m_20191_().m_82400_(DOMAIN_RADIUS);
        Set<UUID> currentTargets = new HashSet<>();
        Set<UUID> currentProjectiles = new HashSet<>();
        // m_20280_ returns the squared distance, so it is compared against the squared radius.
        for (LivingEntity target : caster.m_284548_().m_6443_(LivingEntity.class, bounds,
                candidate -> candidate.m_6084_() && candidate.m_20280_(caster) <= RADIUS_SQUARED && isEnemy(caster, candidate))) {
            currentTargets.add(target.m_20148_());
            slowTarget(casterId, target);
        }
        for (Projectile projectile : caster.m_284548_().m_6443_(Projectile.class, bounds,
                candidate -> !candidate.m_213877_() && candidate.m_20280_(caster) <= RADIUS_SQUARED
                        && isEnemyProjectile(caster, candidate))) {
            currentProjectiles.add(projectile.m_20148_());
            freezeProjectile(casterId, projectile);
        }
        releaseCasterTargets(casterId, currentTargets, currentProjectiles);
    }

    private static void slowTarget(UUID casterId, LivingEntity target) {
        // computeIfAbsent keeps the first record and the set ignores repeats, so a target held by
        // two casters is released only after both let go.
        SlowedTarget slowed = SLOWED_TARGETS.computeIfAbsent(target.m_20148_(), ignored -> new SlowedTarget(target));
        slowed.controllers.add(casterId);
        addModifier(target, Attributes.f_22279_, ENEMY_MOVEMENT_MODIFIER, ENEMY_TIME_MULTIPLIER);
        addModifier(target, Attributes.f_22280_, ENEMY_FLYING_MODIFIER, ENEMY_TIME_MULTIPLIER);
        addModifier(target, Attributes.f_22283_, ENEMY_ATTACK_MODIFIER, ENEMY_TIME_MULTIPLIER);
    }

    private static void freezeProjectile(UUID casterId, Projectile projectile) {
        // The snapshot is taken only at first freeze. This matters because holding zeroes the
        // velocity, so a later snapshot would save no motion.
        FrozenProjectile frozen = FROZEN_PROJECTILES.computeIfAbsent(projectile.m_20148_(),
                ignored -> new FrozenProjectile(projectile, projectile.m_20182_(), projectile.m_20184_(), projectile.m_20068_()));
        frozen.controllers.add(casterId);
        holdIfFrozen(projectile);
    }

    /**
     * Walks every tracked entry, not only this caster's, and removes this caster from those it no
     * longer covers.
     */
    private static void releaseCasterTargets(UUID casterId, Set<UUID> currentTargets, Set<UUID> currentProjectiles) {
        Iterator<Map.Entry<UUID, SlowedTarget>> targetIterator = SLOWED_TARGETS.entrySet().iterator();
        while (targetIterator.hasNext()) {
            Map.Entry<UUID, SlowedTarget> entry = targetIterator.next();
            SlowedTarget slowed = entry.getValue();
            // Entities already removed from the world are dropped from tracking without anything
            // being restored.
            if (slowed.target.m_213877_()) {
                targetIterator.remove();
                continue;
            }
            if (!currentTargets.contains(entry.getKey())) {
                slowed.controllers.remove(casterId);
            }
            // Undo happens only once the last controlling caster is gone; entries still held by
            // another caster stay in place.
            if (slowed.controllers.isEmpty()) {
                removeEnemyModifiers(slowed.target);
                targetIterator.remove();
            }
        }

        Iterator<Map.Entry<UUID, FrozenProjectile>> projectileIterator = FROZEN_PROJECTILES.entrySet().iterator();
        while (projectileIterator.hasNext()) {
            Map.Entry<UUID, FrozenProjectile> entry = projectileIterator.next();
            FrozenProjectile frozen = entry.getValue();
            if (frozen.projectile.m_213877_()) {
                projectileIterator.remove();
                continue;
            }
            if (!currentProjectiles.contains(entry.getKey())) {
                frozen.controllers.remove(casterId);
            }
            if (frozen.controllers.isEmpty()) {
                restoreProjectile(frozen);
                projectileIterator.remove();
            }
        }
    }

    /**
     * Checks run in order, so exclusions win: self, allies, the caster's tamed animals and undead
     * owned by the caster are never enemies. Other players count unless m_5833_ is true, Enemy
     * types always count, and other mobs count only if they target the caster, or if the target's
     * m_21188_ is the caster or the caster's m_21214_ is the target.
     */
    private static boolean isEnemy(ServerPlayer caster, LivingEntity target) {
        if (target == caster || caster.m_7307_(target)) {
            return false;
        }
        if (target instanceof TamableAnimal tamable && caster.m_20148_().equals(tamable.m_21805_())) {
            return false;
        }
        if (UndeadControl.isOwnedByPlayer(target, caster)) {
            return false;
        }
        if (target instanceof Player player) {
            return !player.m_5833_();
        }
        if (target instanceof Enemy) {
            return true;
        }
        if (target instanceof Mob mob && mob.m_5448_() == caster) {
            return true;
        }
        return target.m_21188_() == caster || caster.m_21214_() == target;
    }

    /**
     * A projectile with a living owner is as hostile as isEnemy judges that owner, so shots from
     * the caster's tamed animal keep moving.
     */
    private static boolean isEnemyProjectile(ServerPlayer caster, Projectile projectile) {
        Entity owner = projectile.m_19749_();
        if (owner == caster || (owner != null && caster.m_7307_(owner))) {
            return false;
        }
        if (owner instanceof LivingEntity livingOwner) {
            return isEnemy(caster, livingOwner);
        }
        // Ownerless projectiles count as hostile; projectiles with a non-living owner do not.
        return owner == null;
    }

    /**
     * Moves the projectile back to the anchor before restoring gravity and velocity, so it resumes
     * from where it was held with its original motion.
     */
    private static void restoreProjectile(FrozenProjectile frozen) {
        Projectile projectile = frozen.projectile;
        projectile.m_6034_(frozen.anchor.f_82479_, frozen.anchor.f_82480_, frozen.anchor.f_82481_);
        projectile.m_20242_(frozen.noGravity);
        projectile.m_20256_(frozen.velocity);
    }

    private static void removeCasterModifiers(LivingEntity entity) {
        removeModifier(entity, Attributes.f_22279_, CASTER_MOVEMENT_MODIFIER);
        removeModifier(entity, Attributes.f_22280_, CASTER_FLYING_MODIFIER);
        removeModifier(entity, Attributes.f_22283_, CASTER_ATTACK_MODIFIER);
    }

    private static void removeEnemyModifiers(LivingEntity entity) {
        removeModifier(entity, Attributes.f_22279_, ENEMY_MOVEMENT_MODIFIER);
        removeModifier(entity, Attributes.f_22280_, ENEMY_FLYING_MODIFIER);
        removeModifier(entity, Attributes.f_22283_, ENEMY_ATTACK_MODIFIER);
    }

    /**
     * Adds the modifier only if it is absent, so repeated calls never stack it; entities without
     * the attribute are skipped.
     */
    private static void addModifier(LivingEntity entity, Attribute attribute, ResourceLocation id, double amount) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance != null && AttributeBridge.getModifier(instance, id) == null) {
            instance.m_22118_(AttributeBridge.modifier(id, amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * Skips entities that lack the attribute or the modifier, so clearing a caster that never held
     * it does nothing.
     */
    private static void removeModifier(LivingEntity entity, Attribute attribute, ResourceLocation id) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance != null && AttributeBridge.getModifier(instance, id) != null) {
            AttributeBridge.removeModifier(instance, id);
        }
    }

    /**
     * Compares stage indices, so any stage at or above the required one qualifies.
     */
    private static boolean meetsRequirement(String cultivationLevel) {
        String required = "金丹后期";
        return CultivationLevels.getStageIndex(cultivationLevel) >= CultivationLevels.getStageIndex(required);
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("immortal_cultivation_mod", path);
    }

    /**
     * One slowed entity together with the UUIDs of the casters currently covering it.
     */
    private static final class SlowedTarget {
        private final LivingEntity target;
        private final Set<UUID> controllers = new HashSet<>();

        private SlowedTarget(LivingEntity target) {
            this.target = target;
        }
    }

    /**
     * anchor, velocity and noGravity are the state at first freeze, and restoreProjectile puts
     * them back.
     */
    private static final class FrozenProjectile {
        private final Projectile projectile;
        private final Vec3 anchor;
        private final Vec3 velocity;
        private final boolean noGravity;
        private final Set<UUID> controllers = new HashSet<>();

        private FrozenProjectile(Projectile projectile, Vec3 anchor, Vec3 velocity, boolean noGravity) {
            this.projectile = projectile;
            this.anchor = anchor;
            this.velocity = velocity;
            this.noGravity = noGravity;
        }
    }
}
