package com.example.immortal_cultivation_mod.combat;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hits launch their victims, players too: the strongest hit an entity takes in a tick pushes it
 * away from the attacker at the start of its next tick, harder the more damage and less the more
 * knockback resistance it has, with a little lift. A hit of 8 damage or more also slams the victim
 * through the blocks in the path of that push: up to one block per 8 damage, at most 256, broken
 * as combat impact terrain damage of the attacker by SpellDestruction, which spares bedrock,
 * containers and a locked sect. A creature's slam breaks nothing without mob griefing.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class CombatKnockback {
    private static final double LIFT = 0.25D;
    private static final Map<LivingEntity, Hit> PENDING = new WeakHashMap<>();

    /** A hit waiting for its victim's next tick: the way it travels, its damage and who dealt it. */
    private record Hit(Vec3 direction, float damage, Entity attacker) {
    }

    private CombatKnockback() {
    }

    /** The speed in blocks per tick a hit of this damage launches at: 0.4 rising towards 2.5. */
    public static float strength(float damage) {
        return damage > 0.0F ? (float) (0.4D + 2.1D * (1.0D - Math.exp(-damage / 60.0D))) : 0.0F;
    }

    /** The blocks a hit of this damage may slam through. */
    public static int blockBudget(float damage) {
        return damage > 0.0F ? (int) Math.min(256.0D, damage / 8.0D) : 0;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void record(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        Vec3 way = CombatFeedbackEvents.incomingDirection(victim, event.getSource());
        Vec3 flat = new Vec3(way.f_82479_, 0.0D, way.f_82481_).m_82541_();
        Hit pending = PENDING.get(victim);
        if (victim.m_9236_().f_46443_ || !(event.getAmount() > 0.0F) || flat.m_82556_() == 0.0D
                || pending != null && pending.damage() >= event.getAmount()) {
            return;
        }
        Entity attacker = event.getSource().m_7639_() != null ? event.getSource().m_7639_() : event.getSource().m_7640_();
        PENDING.put(victim, new Hit(flat, event.getAmount(), attacker));
    }

    /** The victim's tick starts: a waiting hit launches it and it slams through what is in the way. */
    @SubscribeEvent
    public static void tick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LivingEntity victim) || !(victim.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Hit hit = PENDING.remove(victim);
        float speed = hit == null ? 0.0F
                : strength(hit.damage()) * (float) (1.0D - victim.m_21133_(Attributes.f_22278_));
        if (!(speed > 0.0F) || !victim.m_6084_()) {
            return;
        }
        Vec3 motion = new Vec3(hit.direction().f_82479_ * speed,
                Math.max(victim.m_20184_().f_82480_, speed * LIFT), hit.direction().f_82481_ * speed);
        victim.m_20256_(motion);
        victim.f_19864_ = true;
        int budget = blockBudget(hit.damage());
        if (budget > 0 && (hit.attacker() instanceof Player || level.m_46469_().m_46207_(GameRules.f_46132_))) {
            slam(level, victim, motion, budget, hit.attacker());
        }
    }

    /** Breaks up to the budget of the blocks the victim's box sweeps through this tick, nearest first. */
    private static void slam(ServerLevel level, LivingEntity victim, Vec3 motion, int budget, Entity attacker) {
        AABB box = victim.m_20191_();
        AABB path = box.m_82367_(box.m_82383_(motion)).m_82400_(-1.0E-7D);
        List<BlockPos> contacts = new ArrayList<>();
        for (int x = (int) Math.floor(path.f_82288_); x <= (int) Math.floor(path.f_82291_); x++) {
            for (int y = (int) Math.floor(path.f_82289_); y <= (int) Math.floor(path.f_82292_); y++) {
                for (int z = (int) Math.floor(path.f_82290_); z <= (int) Math.floor(path.f_82293_); z++) {
                    if (!level.m_8055_(new BlockPos(x, y, z)).m_60795_()) {
                        contacts.add(new BlockPos(x, y, z));
                    }
                }
            }
        }
        Vec3 centre = box.m_82399_();
        contacts.sort(Comparator.comparingDouble(pos -> Vec3.m_82512_(pos).m_82557_(centre)));
        int broken = 0;
        for (BlockPos pos : contacts) {
            if (broken < budget && BlockBreakingSettings.withSource(BlockBreakingSettings.Category.COMBAT_IMPACTS,
                    attacker, () -> SpellDestruction.breakBlock(level, pos, false, attacker))) {
                broken++;
            }
        }
    }
}
