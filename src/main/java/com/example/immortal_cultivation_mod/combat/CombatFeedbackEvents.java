package com.example.immortal_cultivation_mod.combat;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LightningProjectileEntity;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.forgecompat.DamageContainer;
import com.example.immortal_cultivation_mod.forgecompat.LivingShieldBlockEvent;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.CombatFeedbackPayloads;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The server's side of combat feedback: a confirmed hit (at most one per entity and tick), a
 * successful shield block, a landing after a seen fall and the two contacts of a dash each go as
 * a CombatFeedbackPayloads.Effect to the players near. A hit carries injury bits: 1 blood from a
 * blow, 2 burn, 4 frost, 8 electric, 16 magic, none from falls and the like, and 0x40 when the
 * victim's Qi is below fifteen percent of its maximum. A heavy landing of a creature, never of a
 * player, breaks a small crater where mob griefing is on.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class CombatFeedbackEvents {
    private static final int BLOOD = 1;
    private static final int BURN = 2;
    private static final int FROST = 4;
    private static final int ELECTRIC = 8;
    private static final int MAGIC = 16;
    private static final int WEAK_QI = 0x40;
    /** How far from the feedback a player's client still gets it. */
    private static final double RANGE = 64.0D;
    /** The fall below which touching the ground is no landing. */
    private static final double MIN_DESCENT = 2.0D;
    /** A move longer than this in one tick is a teleport, not a fall. */
    private static final double TELEPORT = 8.0D;
    private static final int HIT_TICKS = 5;
    private static final int SHIELD_TICKS = 4;
    private static final int LANDING_TICKS = 8;
    private static final int DASH_TICKS = 6;
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();
    /** The injury bits a hurtWithFlags in progress gives its target. */
    private static final Map<LivingEntity, Integer> GIVEN_FLAGS = new WeakHashMap<>();
    private static final Set<LivingShieldBlockEvent> SHOWN_BLOCKS = Collections.newSetFromMap(new WeakHashMap<>());

    /** What an entity has shown, and what its movement and dash were at its last tick. */
    private static final class State {
        int emitted;
        int lastFlags;
        long lastHit = Long.MIN_VALUE;
        Vec3 lastPos;
        boolean lastGround;
        double descent;
        Vec3 dashFrom;
        long dashEnd;
        float dashIntensity;
    }

    private CombatFeedbackEvents() {
    }

    /** The injury bits of this source hitting the target now. */
    public static int injuryFlags(LivingEntity target, DamageSource source) {
        Integer given = GIVEN_FLAGS.get(target);
        int flags = given != null ? given & ~WEAK_QI : kind(source);
        return flags != 0 && weakQi(target) ? flags | WEAK_QI : flags;
    }

    /**
     * Hurts the target with these injury bits in place of those its source gives, for a spell
     * whose element its damage source does not show; true if the hit was taken.
     */
    public static boolean hurtWithFlags(LivingEntity target, DamageSource source, float amount, int flags) {
        GIVEN_FLAGS.put(target, flags);
        try {
            return target.m_6469_(source, amount);
        } finally {
            GIVEN_FLAGS.remove(target);
        }
    }

    /** The injury bits of the last hit the entity showed. */
    public static int lastInjuryFlags(LivingEntity entity) {
        return state(entity).lastFlags;
    }

    /** How many pieces of feedback the entity has shown. */
    public static int emittedCount(LivingEntity entity) {
        return state(entity).emitted;
    }

    /** The way a hit travels: from the entity that dealt it, else the one that caused it, through the target. */
    public static Vec3 incomingDirection(LivingEntity target, DamageSource source) {
        for (Entity from : new Entity[] {source.m_7640_(), source.m_7639_()}) {
            if (from != null && from != target) {
                Vec3 away = target.m_20182_().m_82546_(from.m_20182_()).m_82541_();
                if (away.m_82556_() > 0.0D) {
                    return away;
                }
            }
        }
        return Vec3.f_82478_;
    }

    /** A hit that got through: its damage is final at the lowest priority. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hit(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        long now = target.m_9236_().m_46467_();
        State state = state(target);
        if (!(event.getAmount() > 0.0F) || target.m_9236_().f_46443_ || state.lastHit == now) {
            return;
        }
        state.lastHit = now;
        state.lastFlags = injuryFlags(target, event.getSource());
        emit(target, CombatFeedbackPayloads.Kind.HIT, centre(target), incomingDirection(target, event.getSource()),
                CombatFeedbackProfile.hitIntensity(event.getAmount(), target.m_21233_()), state.lastFlags, HIT_TICKS);
    }

    /** A shield that blocked, once per block however often it is seen. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void shieldBlock(LivingShieldBlockEvent event) {
        LivingEntity entity = event.getEntity();
        if (!event.getBlocked() || event.isCanceled() || entity.m_9236_().f_46443_ || !SHOWN_BLOCKS.add(event)) {
            return;
        }
        DamageContainer hit = event.getDamageContainer();
        emit(entity, CombatFeedbackPayloads.Kind.SHIELD_BLOCK, centre(entity), incomingDirection(entity, hit.getSource()),
                CombatFeedbackProfile.hitIntensity(hit.getAmount(), entity.m_21233_()), 0, SHIELD_TICKS);
    }

    @SubscribeEvent
    public static void livingTick(LivingEvent.LivingTickEvent event) {
        if (!event.getEntity().m_9236_().f_46443_) {
            tickMovement(event.getEntity());
        }
    }

    /**
     * Compares the entity with its last tick: touching the ground after a seen fall of two blocks
     * or more is a landing, once; a teleport is no fall. A dash started here ends here when due.
     */
    public static void tickMovement(LivingEntity entity) {
        State state = state(entity);
        Vec3 pos = entity.m_20182_();
        boolean ground = entity.m_20096_();
        if (state.dashFrom != null && entity.m_9236_().m_46467_() >= state.dashEnd) {
            emit(entity, CombatFeedbackPayloads.Kind.DASH_STOP, pos, pos.m_82546_(state.dashFrom).m_82541_(),
                    state.dashIntensity, 0, DASH_TICKS);
            state.dashFrom = null;
        }
        if (state.lastPos != null) {
            double drop = state.lastPos.f_82480_ - pos.f_82480_;
            if (pos.m_82557_(state.lastPos) > TELEPORT * TELEPORT || drop < 0.0D) {
                state.descent = 0.0D;
            } else {
                state.descent += drop;
            }
            if (ground && !state.lastGround && state.descent >= MIN_DESCENT) {
                float intensity = CombatFeedbackProfile.hitIntensity((float) state.descent, 0.0F);
                emit(entity, CombatFeedbackPayloads.Kind.LANDING, pos, new Vec3(0.0D, -1.0D, 0.0D), intensity, 0,
                        LANDING_TICKS);
                landingCrater(entity, pos, intensity);
            }
        }
        if (ground) {
            state.descent = 0.0D;
        }
        state.lastPos = pos;
        state.lastGround = ground;
    }

    /** A dash from one point to another: its start and its stop contact. */
    public static void dashTravel(LivingEntity entity, Vec3 from, Vec3 to, float intensity) {
        Vec3 way = to.m_82546_(from).m_82541_();
        emit(entity, CombatFeedbackPayloads.Kind.DASH_START, from, way, intensity, 0, DASH_TICKS);
        emit(entity, CombatFeedbackPayloads.Kind.DASH_STOP, to, way, intensity, 0, DASH_TICKS);
    }

    /** A dash the player starts now along the direction; its stop contact follows after the ticks. */
    public static void dashStarted(ServerPlayer player, Vec3 direction, float intensity, int ticks) {
        State state = state(player);
        emit(player, CombatFeedbackPayloads.Kind.DASH_START, player.m_20182_(), direction, intensity, 0, ticks);
        state.dashFrom = player.m_20182_();
        state.dashEnd = player.m_9236_().m_46467_() + ticks;
        state.dashIntensity = intensity;
    }

    /**
     * The crater a landing of this intensity breaks under the feet, as combat impact terrain
     * damage of the entity: none for a player, a light landing or without mob griefing; else an
     * uneven bowl of up to twenty blocks per unit of intensity, sparing what SpellDestruction
     * spares. Returns the blocks it breaks.
     */
    public static int landingCrater(LivingEntity entity, Vec3 feet, float intensity) {
        if (!(entity.m_9236_() instanceof ServerLevel level) || entity instanceof Player
                || !CombatFeedbackProfile.heavy(intensity) || !level.m_46469_().m_46207_(GameRules.f_46132_)) {
            return 0;
        }
        double radius = 1.0D + 2.0D * intensity;
        long seed = BlockPos.m_274446_(feet).m_121878_();
        AABB box = new AABB(feet.f_82479_ - radius, feet.f_82480_ - radius, feet.f_82481_ - radius,
                feet.f_82479_ + radius, feet.f_82480_, feet.f_82481_ + radius);
        return BlockBreakingSettings.withSource(BlockBreakingSettings.Category.COMBAT_IMPACTS, entity,
                () -> SpellDestruction.area(level, entity, box, feet, (int) (intensity * 20.0F), intensity * 10.0F,
                        pos -> SpellDestruction.fractured(pos, feet, radius, radius, seed), null, broken -> { }));
    }

    private static int kind(DamageSource source) {
        if (source.m_276093_(DamageTypes.f_268671_)) {
            return 0;
        }
        // A spell's projectile carries its element whatever type its damage has.
        if (source.m_276093_(DamageTypes.f_268450_) || source.m_7640_() instanceof LightningProjectileEntity) {
            return ELECTRIC;
        }
        if (source.m_7640_() instanceof ElementalTechniqueProjectileEntity projectile) {
            return projectile.kind() == ElementalTechniqueProjectileEntity.Kind.YANBAO_DAN ? BURN : FROST;
        }
        if (source.m_269533_(DamageTypeTags.f_268745_)) {
            return BURN;
        }
        if (source.m_269533_(DamageTypeTags.f_268419_)) {
            return FROST;
        }
        // The message ids of the game's two magic types are "magic" and "indirectMagic".
        if (source.m_19385_().toLowerCase(Locale.ROOT).contains("magic")) {
            return MAGIC;
        }
        return source.m_7639_() != null || source.m_7640_() != null ? BLOOD : 0;
    }

    /** Below fifteen percent of its maximum Qi: a player by its cultivation, an NPC by its profile. */
    private static boolean weakQi(LivingEntity entity) {
        int qi;
        int max;
        if (entity instanceof Player player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            qi = data.qi();
            max = CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus();
        } else if (entity instanceof CultivationNpc) {
            CompoundTag profile = entity.getPersistentData().m_128469_("ImmortalCultivationNpc");
            qi = profile.m_128451_("Qi");
            max = profile.m_128451_("MaxQi");
        } else {
            return false;
        }
        return qi < Math.ceil(max * 0.15D);
    }

    private static Vec3 centre(LivingEntity entity) {
        return entity.m_20182_().m_82520_(0.0D, entity.m_20206_() / 2.0D, 0.0D);
    }

    private static State state(LivingEntity entity) {
        return STATES.computeIfAbsent(entity, key -> new State());
    }

    /** Counts the feedback and sends it to the players near it in the entity's level. */
    private static void emit(LivingEntity entity, CombatFeedbackPayloads.Kind kind, Vec3 at, Vec3 direction,
            float intensity, int flags, int ticks) {
        state(entity).emitted++;
        if (entity.m_9236_() instanceof ServerLevel level) {
            CombatFeedbackPayloads.Effect effect = new CombatFeedbackPayloads.Effect(level.m_46472_().m_135782_(), kind,
                    entity.m_19879_(), at, direction, intensity, flags, ticks);
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_20238_(at) <= RANGE * RANGE) {
                    PacketDistributor.sendToPlayer(player, effect);
                }
            }
        }
    }
}
