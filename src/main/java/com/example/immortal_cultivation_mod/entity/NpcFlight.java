package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;
import com.example.immortal_cultivation_mod.physics.CultivationFlightTrail;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The flight of the NPC cultivators: when one takes off, flies, hovers, lands and pays for it. From
 * Golden Core on one flies by its own power; below it only wind riding (the YUFENG_JUE effect)
 * carries one, at the speed its body asks. The steering and the upkeep's price are
 * NpcSpellcasting's. Each second of flight is paid ahead, and the paid second is kept in the profile
 * ("FlightPaidUntil", a game time), so a reload does not charge it again. A flyer turns toward
 * where it travels by at most MAX_TURN degrees a tick.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class NpcFlight {
    /** Idle, a flyer glides down at this speed, its velocity changing by at most LANDING_ACCELERATION a tick. */
    private static final double LANDING_SPEED = 0.12D;
    private static final double LANDING_ACCELERATION = 0.025D;
    /** A target more than this many blocks above the NPC's feet is out of its reach on foot. */
    private static final double REACH = 3.0D;
    private static final float MAX_TURN = 12.0F;
    /** Slower than this a tick, in blocks, a flyer hovers and keeps its aim. */
    private static final double MIN_TURNING_STEP = 0.01D;
    private static final String PAID_UNTIL = "FlightPaidUntil";
    /** The ground a flyer does not land on: it burns what stands on it. */
    private static final Set<Block> HOT_GROUND = Set.of(Blocks.f_50450_, Blocks.f_49991_, Blocks.f_50083_,
            Blocks.f_50084_, Blocks.f_50683_);

    private NpcFlight() {
    }

    /**
     * One tick of an NPC's flight, after its body moved. On the ground it walks, unless its living
     * target is out of its reach above it and it can fly: then it takes off. In flight (no gravity
     * or wind riding, off the ground) it pays its upkeep or falls, losing its wind; then it flies
     * toward such a target, holds its place while it has another living target, or glides down to
     * land with none, but not onto hot ground.
     */
    static void tick(PathfinderMob mob, LivingEntity target, double speed) {
        if (target != null && !target.m_6084_()) target = null;
        boolean pursue = target != null && outOfReach(mob, target) && NpcSpellcasting.canFly(mob)
                && (NpcSpellcasting.hasCreativeFlight(mob) || mob.m_21023_(ModEffects.YUFENG_JUE.get()));
        if (!pursue && (mob.m_20096_() || !mob.m_20068_() && !mob.m_21023_(ModEffects.YUFENG_JUE.get()))) {
            if (mob.m_20096_()) mob.m_20242_(false);
            return;
        }
        if (!payUpkeep(mob)) {
            mob.m_20242_(false);
            mob.m_21195_(ModEffects.YUFENG_JUE.get());
            return;
        }
        Vec3 destination = pursue ? target.m_20182_() : null;
        if (target == null) {
            mob.m_20242_(true);
            NpcSpellcasting.accelerate(mob, hotGround(mob) ? Vec3.f_82478_ : new Vec3(0.0D, -LANDING_SPEED, 0.0D),
                    LANDING_ACCELERATION);
        } else if (NpcSpellcasting.hasCreativeFlight(mob)) {
            NpcSpellcasting.tickCreativeFlight(mob, destination);
        } else {
            NpcSpellcasting.tickYufengFlight(mob, destination, speed);
        }
    }

    /** Whether the NPC has paid the second of flight that has begun. */
    static boolean paid(PathfinderMob mob) {
        return NpcProfile.cultivationProfile(mob).m_128454_(PAID_UNTIL) > mob.m_9236_().m_46467_();
    }

    /**
     * Pays the second of flight that has begun, once: true when it is paid, false when the Qi is
     * short, which takes nothing.
     */
    public static boolean payUpkeep(PathfinderMob mob) {
        if (paid(mob)) return true;
        CompoundTag profile = NpcProfile.cultivationProfile(mob);
        int cost = NpcSpellcasting.upkeep(mob);
        if (profile.m_128451_("Qi") < cost) return false;
        profile.m_128405_("Qi", profile.m_128451_("Qi") - cost);
        profile.m_128356_(PAID_UNTIL, mob.m_9236_().m_46467_() + 20);
        return true;
    }

    /** Whether the target stands out of the NPC's reach on foot above it, within its follow range. */
    private static boolean outOfReach(PathfinderMob mob, LivingEntity target) {
        return target.m_20186_() - mob.m_20186_() > REACH
                && mob.m_20280_(target) <= Mth.m_144952_(mob.m_21133_(Attributes.f_22277_));
    }

    /** Whether the first block under the NPC is hot ground, or there is none down to the bottom of the world. */
    private static boolean hotGround(PathfinderMob mob) {
        Level level = mob.m_9236_();
        for (BlockPos pos = mob.m_20183_(); pos.m_123342_() >= level.m_141937_(); pos = pos.m_7495_()) {
            BlockState state = level.m_8055_(pos);
            if (!state.m_60795_()) return HOT_GROUND.contains(state.m_60734_());
        }
        return true;
    }

    /** After each tick of a cultivator in flight on the server, it turns toward where it travelled. */
    @SubscribeEvent
    public static void faceTravel(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof LivingEntity mob && mob instanceof CultivationNpc && !mob.m_9236_().f_46443_
                && !mob.m_20096_() && mob.m_20068_()) {
            faceMovement(mob, mob.m_20182_().m_82546_(new Vec3(mob.f_19854_, mob.f_19855_, mob.f_19856_)));
        }
    }

    /**
     * Turns the body, head and facing toward the movement's heading, each by at most MAX_TURN
     * degrees from where it was last tick, the short way round. Standing, moving only up or down, or
     * jumping further than a flyer's step (a teleport) keeps the aim.
     */
    public static void faceMovement(LivingEntity mob, Vec3 movement) {
        double step = Math.sqrt(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_);
        if (step < MIN_TURNING_STEP || step > CultivationFlightTrail.MAX_STEP) return;
        float heading = (float) Math.toDegrees(Math.atan2(-movement.f_82479_, movement.f_82481_));
        mob.m_146922_(turn(mob.f_19859_, heading));
        mob.m_5618_(turn(mob.f_20884_, heading));
        mob.m_5616_(turn(mob.f_20886_, heading));
    }

    private static float turn(float from, float to) {
        return from + Mth.m_14036_(Mth.m_14177_(to - from), -MAX_TURN, MAX_TURN);
    }
}
