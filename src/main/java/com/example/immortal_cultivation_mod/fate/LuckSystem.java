package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A being's fortune. Its record lives in its persistent data under "ImmortalCultivationFate"; Luck
 * runs from 0 to 100, a player's being part of its cultivation and any other being's kept in the
 * record as "Luck".
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class LuckSystem {
    private static final String KEY = "ImmortalCultivationFate";
    /** A being whose record holds no Luck yet has as much as a new player. */
    private static final int DEFAULT_LUCK = 50;
    /** How far from its killer a rescue carries the victim. */
    private static final int ESCAPE_DISTANCE = 8;

    private LuckSystem() {
    }

    /** The being's fate record itself, made empty when it has none yet. */
    public static CompoundTag data(LivingEntity entity) {
        if (!entity.getPersistentData().m_128441_(KEY)) entity.getPersistentData().m_128365_(KEY, new CompoundTag());
        return entity.getPersistentData().m_128469_(KEY);
    }

    /** The record as it stands, read without making one. */
    static CompoundTag peek(LivingEntity entity) {
        return entity.getPersistentData().m_128441_(KEY) ? entity.getPersistentData().m_128469_(KEY) : new CompoundTag();
    }

    public static int luck(LivingEntity entity) {
        if (entity instanceof Player player) return ModAttachments.getData(player).luck();
        CompoundTag data = peek(entity);
        return data.m_128441_("Luck") ? Math.max(0, Math.min(100, data.m_128451_("Luck"))) : DEFAULT_LUCK;
    }

    /** Adds delta to the being's Luck, kept within 0 to 100. */
    public static void change(LivingEntity entity, int delta) {
        if (entity instanceof Player player) {
            ModAttachments.setData(player, ModAttachments.getData(player).withLuck(luck(player) + delta));
            if (player instanceof ServerPlayer server) ServerEvents.syncPlayerData(server);
        } else {
            data(entity).m_128405_("Luck", Math.max(0, Math.min(100, luck(entity) + delta)));
        }
    }

    /** The Karma the being has taken on by stealing fortune. */
    public static int karma(LivingEntity entity) {
        return peek(entity).m_128451_("Karma");
    }

    /** Whether fortune was stolen from the being lately, which keeps it from being robbed again. */
    public static boolean scarred(LivingEntity entity) {
        return peek(entity).m_128454_("ScarUntil") > entity.m_9236_().m_46467_();
    }

    /**
     * Where the being can stand ESCAPE_DISTANCE blocks (or, failing that, nearer) away from the
     * threat, on a solid floor with room for its body; null when there is no such place.
     */
    public static Vec3 safeEscape(LivingEntity entity, Vec3 threat) {
        Vec3 away = entity.m_20182_().m_82546_(threat).m_82542_(1.0D, 0.0D, 1.0D);
        away = away.m_82556_() < 1.0E-4D ? new Vec3(0.0D, 0.0D, 1.0D) : away.m_82541_();
        Level level = entity.m_9236_();
        for (int distance = ESCAPE_DISTANCE; distance > 1; distance--) {
            Vec3 spot = entity.m_20182_().m_82549_(away.m_82490_(distance));
            for (int dy = 2; dy >= -4; dy--) {
                BlockPos feet = BlockPos.m_274561_(spot.f_82479_, entity.m_20186_() + dy, spot.f_82481_);
                if (feet.m_123342_() <= level.m_141937_() || feet.m_123342_() + 1 >= level.m_151558_()) continue;
                if (level.m_8055_(feet).m_60795_() && level.m_8055_(feet.m_7494_()).m_60795_()
                        && level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)) {
                    return new Vec3(feet.m_123341_() + 0.5D, feet.m_123342_(), feet.m_123343_() + 0.5D);
                }
            }
        }
        return null;
    }

    /**
     * A lethal blow from a being less lucky than the victim misses its mark: the victim lives on
     * with an eighth of its health, pays 10 to 15 Luck and is carried out of reach when there is a
     * safe place. Runs after the normal death handlers and leaves a death they prevented alone; a
     * death that no being caused (a fall, the void, a command) is never prevented.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void miracle(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (event.isCanceled() || victim.m_9236_().f_46443_
                || !(event.getSource().m_7639_() instanceof LivingEntity killer) || killer == victim
                || luck(victim) <= luck(killer)) {
            return;
        }
        event.setCanceled(true);
        victim.m_21153_(victim.m_21233_() * 0.125F);
        change(victim, -(10 + victim.m_217043_().m_188503_(6)));
        Vec3 landing = safeEscape(victim, killer.m_20182_());
        if (landing != null) victim.m_6021_(landing.f_82479_, landing.f_82480_, landing.f_82481_);
        data(victim).m_128473_("RescueUntil");
    }
}
