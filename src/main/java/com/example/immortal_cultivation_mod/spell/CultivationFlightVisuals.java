package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.network.CultivationFlightPayloads;
import com.example.immortal_cultivation_mod.physics.CultivationFlightTrail;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Which flyers leave an elemental wake, in what colour, and when. A wake needs real flight in the
 * air by a flight source: wind riding or the frost glide, a flying sword, a Golden Core NPC's or a
 * flying undead's flight without gravity, or a survival player's granted flight. The server sends
 * each flyer's wake to the players around it every tick it flies (see CultivationFlightPayloads).
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class CultivationFlightVisuals {
    /**
     * Blocks per tick a player must travel for a wake: five times the default flying speed of
     * 0.05, read as blocks per tick.
     */
    public static final double MIN_TRAIL_TRAVEL_SPEED = 0.25D;
    /** Five times the default flying speed: a player's own flight draws a wake only this fast. */
    private static final float MIN_FLYING_SPEED = 0.25F;
    private static final int FROST_COLOR = 0x91E9FF;
    private static final int UNDEAD_COLOR = 0xD898FF;
    private static final String INNATE_FLIGHT_LEVEL = "金丹前期";
    private static final String FLYING_UNDEAD_RANK = "飞僵";

    /** The server's flyers and where each stood at its last tick. */
    private static final Map<LivingEntity, Flight> FLYERS = new WeakHashMap<>();

    private CultivationFlightVisuals() {
    }

    /** Whether the entity is in real flight by a flight source now: the wake's precondition. */
    public static boolean eligible(LivingEntity entity) {
        if (entity.m_5833_()) {
            return false;
        }
        // A sword's rider flies while the sword is in the air, whatever the rider's own ground flag.
        if (entity.m_20202_() instanceof FlyingSwordEntity sword) {
            return !sword.m_20096_();
        }
        if (entity.m_20096_()) {
            return false;
        }
        if (entity.m_21023_(ModEffects.YUFENG_JUE.get()) || entity.m_21023_(ModEffects.FROST_FLIGHT.get())) {
            return true;
        }
        if (entity instanceof Player player) {
            // Granted flight that is actually flying; creative flight is the game's own.
            return player.m_150110_().f_35935_ && !player.m_7500_();
        }
        if (entity instanceof CultivationNpc npc && CultivationLevels.getStageIndex(npc.npcRealm())
                >= CultivationLevels.getStageIndex(INNATE_FLIGHT_LEVEL)) {
            return entity.m_20068_();
        }
        return UndeadControl.isAtLeastRank(entity, FLYING_UNDEAD_RANK) && entity.m_20068_();
    }

    /**
     * Frost flight is icy blue and a flying undead purple; otherwise the colour of the flyer's
     * primary spirit root (see CultivationFlightTrail.color).
     */
    public static int color(LivingEntity entity) {
        if (entity.m_21023_(ModEffects.FROST_FLIGHT.get())) {
            return FROST_COLOR;
        }
        if (UndeadControl.isAtLeastRank(entity, FLYING_UNDEAD_RANK)) {
            return UNDEAD_COLOR;
        }
        String root = "";
        if (entity instanceof Player player) {
            List<String> roots = ModAttachments.getData(player).spiritRoots();
            root = roots.isEmpty() ? "" : GameApi.getFirst(roots);
        } else if (entity instanceof CultivationNpc npc) {
            ListTag roots = npc.asNpcMob().getPersistentData().m_128469_("ImmortalCultivationNpc")
                    .m_128437_("SpiritRoots", Tag.TAG_STRING);
            root = roots.m_128778_(0);
        }
        return CultivationFlightTrail.color(root);
    }

    /**
     * Whether an eligible flyer that moved speed blocks this tick leaves a wake. A jump beyond
     * CultivationFlightTrail.MAX_STEP is a teleport, never a wake. NPCs and undead leave one at any
     * speed, hovering too; a player only from MIN_TRAIL_TRAVEL_SPEED on, and a player flying without
     * a flight art of the cultivators only with a flying speed of at least five times the default.
     */
    public static boolean shouldEmit(LivingEntity entity, double speed) {
        if (!(speed >= 0.0D) || speed > CultivationFlightTrail.MAX_STEP || !eligible(entity)) {
            return false;
        }
        if (!(entity instanceof Player player)) {
            return true;
        }
        if (speed < MIN_TRAIL_TRAVEL_SPEED) {
            return false;
        }
        return player.m_21023_(ModEffects.YUFENG_JUE.get()) || player.m_21023_(ModEffects.FROST_FLIGHT.get())
                || player.m_20202_() instanceof FlyingSwordEntity
                || player.m_150110_().m_35942_() >= MIN_FLYING_SPEED;
    }

    /**
     * Each server tick of a living entity: an eligible flyer's step is measured from where it stood
     * last tick, and its wake is sent while it emits, then once more with strength 0 when it stops.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) {
            return;
        }
        Flight flight = FLYERS.get(entity);
        if (!eligible(entity)) {
            if (flight != null) {
                FLYERS.remove(entity);
                if (flight.emitting) {
                    CultivationFlightPayloads.send(entity, color(entity), 0.0F);
                }
            }
            return;
        }
        Vec3 position = entity.m_20182_();
        if (flight == null) {
            flight = new Flight(position);
            FLYERS.put(entity, flight);
        }
        double speed = position.m_82554_(flight.last);
        flight.last = position;
        boolean emit = shouldEmit(entity, speed);
        if (emit || flight.emitting) {
            CultivationFlightPayloads.send(entity, color(entity), emit ? strength(speed) : 0.0F);
        }
        flight.emitting = emit;
    }

    /** How strongly the wake is drawn: the speed against MIN_TRAIL_TRAVEL_SPEED, from 0.5 to 2. */
    private static float strength(double speed) {
        return (float) Math.max(0.5D, Math.min(2.0D, speed / MIN_TRAIL_TRAVEL_SPEED));
    }

    private static final class Flight {
        private Vec3 last;
        private boolean emitting;

        private Flight(Vec3 last) {
            this.last = last;
        }
    }
}
