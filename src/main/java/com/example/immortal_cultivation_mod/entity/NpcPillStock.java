package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.PillData;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;

/**
 * The pills NPCs carry, brewed from the alchemy formulas as a player brews them: a batch takes its
 * formula's herbs and a random handful more of those that strengthen or lengthen its effects (or
 * only calm and colour it), so no two batches need be alike; a batch that would spoil is brewed
 * again, at last from the formula's herbs alone.
 */
public final class NpcPillStock {
    private static final int TRIES = 8;

    private NpcPillStock() {
    }

    /** count pills of one batch of the formula, never ashes. */
    public static ItemStack randomBatch(AlchemyChemistry.Formula formula, int count, Random random) {
        // Sorted, for the herb map's own order differs from run to run and the same seed must give
        // the same batch.
        List<String> extras = AlchemyChemistry.PLANTS.keySet().stream().sorted()
                .filter(herb -> suits(formula, AlchemyChemistry.PLANTS.get(herb))).toList();
        AlchemyChemistry.Batch batch = null;
        for (int attempt = 0; attempt < TRIES && (batch == null || batch.failed()); attempt++) {
            Map<String, Integer> herbs = new HashMap<>(formula.required());
            for (String herb : extras) herbs.merge(herb, random.nextInt(formula.maxExtra() + 1), Integer::sum);
            batch = AlchemyChemistry.brew(formula, herbs);
        }
        if (batch.failed()) batch = AlchemyChemistry.brew(formula, formula.required());
        ItemStack pills = PillData.create(batch);
        pills.m_41764_(count);
        return pills;
    }

    /** Whether an extra of the herb leaves the pill whole: it has no effects, or one the pill has. */
    private static boolean suits(AlchemyChemistry.Formula formula, AlchemyChemistry.Plant plant) {
        boolean timed = formula.effects().values().stream().anyMatch(dose -> dose.ticks() > 0);
        return plant.effects().isEmpty() || plant.effects().keySet().stream().anyMatch(effect ->
                formula.effects().containsKey(effect) || effect == AlchemyChemistry.Effect.DURATION && timed);
    }

    /**
     * Puts the NPC's stock into the empty slots of its inventory: a batch of huichun and two of the
     * formulas of its tier or below (Qi Refining's for mortals and Qi Refining, all from Foundation
     * Establishment on), one to three pills each. A full inventory takes none.
     */
    static void stock(PathfinderMob mob, CompoundTag profile) {
        Random random = new Random(mob.m_217043_().m_188503_(Integer.MAX_VALUE));
        int tier = Math.max(0, CultivationLevels.getRealmIndex(profile.m_128461_("Realm")) - 1);
        List<AlchemyChemistry.Formula> formulas = AlchemyChemistry.FORMULAS.stream()
                .filter(formula -> formula.tier() <= tier).toList();
        List<ItemStack> items = NpcProfile.inventory(mob);
        for (int batch = 0; batch < 3; batch++) {
            int slot = findEmpty(items);
            if (slot < 0) break;
            AlchemyChemistry.Formula formula = batch == 0 ? AlchemyChemistry.formula("huichun")
                    : formulas.get(random.nextInt(formulas.size()));
            items.set(slot, randomBatch(formula, 1 + random.nextInt(3), random));
        }
        NpcProfile.writeInventory(mob, profile, items);
    }

    private static int findEmpty(List<ItemStack> items) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).m_41619_()) return i;
        }
        return -1;
    }
}
