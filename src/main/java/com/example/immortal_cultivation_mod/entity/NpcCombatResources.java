package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.AlchemyEffects;
import com.example.immortal_cultivation_mod.alchemy.AlchemyPillItem;
import com.example.immortal_cultivation_mod.alchemy.PillData;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.spell.DielangShield;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * What an NPC carries into a fight and spends from its inventory: a healing pill (its saved dose,
 * once the last pill's gap is over and no healing runs), the bojin amulet's water shield (while it
 * has none), and the void-escape talisman, which carries it to safe ground 12 to 16 blocks away,
 * away from its enemy if it can. A control effect, the spirit seal among them, keeps it from all
 * of them. It can also burn its essence: a cultivator with a method trades a fifth of its health
 * and five years of life for half its Qi, once a minute.
 */
public final class NpcCombatResources {
    private static final double ESCAPE_MIN = 12.0D;
    private static final double ESCAPE_MAX = 16.0D;
    private static final int BURN_YEARS = 5;
    private static final long BURN_COOLDOWN = 1200L;

    /** What a resource is spent for. */
    public enum Purpose {
        HEALTH, SHIELD, ESCAPE
    }

    private NpcCombatResources() {
    }

    /** Whether the NPC can spend a resource for the purpose now; the enemy, if any, is fled from. */
    public static boolean available(PathfinderMob mob, Purpose purpose, LivingEntity enemy) {
        if (NpcCombatBrain.controlled(mob) || mob.m_21023_(ModEffects.SPIRIT_SEAL.get()) || slot(mob, purpose) < 0) {
            return false;
        }
        return switch (purpose) {
            case HEALTH -> !AlchemyEffects.hasActive(mob, AlchemyChemistry.Effect.HEALTH)
                    && mob.getPersistentData().m_128454_("NextCultivationPill") <= mob.m_9236_().m_46467_();
            case SHIELD -> !DielangShield.hasShield(mob);
            case ESCAPE -> landing(mob, enemy, ESCAPE_MIN, ESCAPE_MAX) != null;
        };
    }

    /** Spends one resource for the purpose, if it is available; whether it did. */
    public static boolean use(PathfinderMob mob, Purpose purpose, LivingEntity enemy) {
        if (!available(mob, purpose, enemy)) {
            return false;
        }
        List<ItemStack> items = NpcProfile.inventory(mob);
        ItemStack stack = items.get(slot(mob, purpose));
        switch (purpose) {
            case HEALTH -> {
                if (!AlchemyEffects.consume(mob, stack)) {
                    return false;
                }
            }
            case SHIELD -> DielangShield.activateNext(mob);
            case ESCAPE -> {
                mob.m_146884_(landing(mob, enemy, ESCAPE_MIN, ESCAPE_MAX));
                mob.m_20256_(Vec3.f_82478_);
                mob.m_21573_().m_26573_();
            }
        }
        stack.m_41774_(1);
        NpcProfile.writeInventory(mob, NpcProfile.cultivationProfile(mob), items);
        return true;
    }

    /** What is left of the NPC's shield. */
    public static float shield(PathfinderMob mob) {
        return DielangShield.remaining(mob);
    }

    /** Burns the NPC's essence for Qi; false without a method, on cooldown or too near its end. */
    public static boolean burnEssence(PathfinderMob mob) {
        CompoundTag profile = NpcProfile.cultivationProfile(mob);
        CompoundTag state = NpcCombatBrain.state(mob);
        long now = mob.m_9236_().m_46467_();
        if (profile.m_128461_("Method").isEmpty() || now < state.m_128454_("BurnReady")
                || profile.m_128451_("Age") <= BURN_YEARS || mob.m_21223_() <= 1.0F) {
            return false;
        }
        mob.m_21153_(Math.max(1.0F, mob.m_21223_() - mob.m_21233_() * 0.2F));
        profile.m_128405_("Age", profile.m_128451_("Age") - BURN_YEARS);
        profile.m_128405_("Qi", Math.min(profile.m_128451_("MaxQi"), profile.m_128451_("Qi") + profile.m_128451_("MaxQi") / 2));
        state.m_128356_("BurnReady", now + BURN_COOLDOWN);
        return true;
    }

    /** The inventory slot of the resource for the purpose: for healing the strongest pill; -1 if none. */
    private static int slot(PathfinderMob mob, Purpose purpose) {
        List<ItemStack> items = NpcProfile.inventory(mob);
        int best = -1;
        double strongest = 0.0D;
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (purpose == Purpose.HEALTH && stack.m_41720_() instanceof AlchemyPillItem) {
                AlchemyChemistry.Dose dose = PillData.effects(stack).get(AlchemyChemistry.Effect.HEALTH);
                if (dose != null && dose.amount() > strongest) {
                    strongest = dose.amount();
                    best = i;
                }
            } else if (purpose != Purpose.HEALTH && stack.m_150930_(purpose == Purpose.SHIELD
                    ? ModItems.BOJIN_HUFU.get() : ModItems.DUNKONG_TALISMAN.get())) {
                return i;
            }
        }
        return best;
    }

    /**
     * Safe ground between the distances from the NPC, in a loaded place: a solid block under two
     * free ones, looked for first straight away from the enemy, then ever further round; null if
     * none.
     */
    static Vec3 landing(PathfinderMob mob, LivingEntity enemy, double nearest, double furthest) {
        Level level = mob.m_9236_();
        Vec3 from = mob.m_20182_();
        Vec3 away = enemy == null ? mob.m_20154_() : from.m_82546_(enemy.m_20182_());
        double heading = Math.atan2(away.f_82481_, away.f_82479_);
        for (int turn = 0; turn < 16; turn++) {
            double angle = heading + Math.PI / 8.0D * ((turn + 1) / 2) * (turn % 2 == 0 ? 1 : -1);
            for (double distance = nearest; distance <= furthest; distance += 2.0D) {
                BlockPos column = BlockPos.m_274446_(from.m_82520_(Math.cos(angle) * distance, 0.0D,
                        Math.sin(angle) * distance));
                for (int dy = 4; dy >= -6; dy--) {
                    BlockPos feet = column.m_6630_(dy);
                    if (level.m_46805_(feet) && !free(level, feet.m_7495_()) && free(level, feet)
                            && free(level, feet.m_7494_())) {
                        return Vec3.m_82539_(feet);
                    }
                }
            }
        }
        return null;
    }

    private static boolean free(Level level, BlockPos pos) {
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }
}
