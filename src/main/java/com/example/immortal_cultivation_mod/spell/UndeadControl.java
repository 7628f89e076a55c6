package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.combat.ThoughtControlGuard;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Undead and their masters. An undead creature's grudge raises it through the ranks, each standing
 * at a cultivation stage; a servant carries its master's id. A player repelled by undead is stunned,
 * unless their Thoughts refuse the stun as control.
 */
public final class UndeadControl {
    private static final String GRUDGE = "icmGrudge";
    private static final String OWNER = "icmUndeadOwner";
    private static final String REPEL_STUN = "icmRepelStunUntil";
    private static final String REPEL_SOURCE = "undead/repel";

    /** A rank of undead, the grudge it needs and the stage it stands at. */
    private record Rank(String name, long grudge, String level) {
    }

    /** Lowest first; each rank needs five times the grudge of the one before. */
    private static final List<Rank> RANKS = List.of(
            new Rank("白僵", 0L, "练气前期"),
            new Rank("黑僵", 500L, "练气后期"),
            new Rank("跳尸", 2_500L, "筑基前期"),
            new Rank("飞僵", 12_500L, "金丹前期"),
            new Rank("旱魃", 62_500L, "元婴前期"));

    private UndeadControl() {
    }

    /** Whether the entity is of a kind that can serve as an undead servant. */
    public static boolean isUndeadServantType(LivingEntity entity) {
        return entity.m_6095_().m_204039_(GameApi.UNDEAD);
    }

    private static int rank(LivingEntity entity) {
        long grudge = entity.getPersistentData().m_128454_(GRUDGE);
        int rank = 0;
        while (rank + 1 < RANKS.size() && grudge >= RANKS.get(rank + 1).grudge()) {
            rank++;
        }
        return rank;
    }

    /** The stage the entity's rank stands at. */
    public static String levelFor(LivingEntity entity) {
        return RANKS.get(rank(entity)).level();
    }

    /** Whether the entity is an undead of the named rank or above; false for an unknown rank. */
    public static boolean isAtLeastRank(LivingEntity entity, String rank) {
        for (int i = 0; i < RANKS.size(); i++) {
            if (RANKS.get(i).name().equals(rank)) {
                return isUndeadServantType(entity) && rank(entity) >= i;
            }
        }
        return false;
    }

    public static boolean isOwnedByPlayer(LivingEntity entity, Player player) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128403_(OWNER) && data.m_128342_(OWNER).equals(player.m_20148_());
    }

    /**
     * Stuns a repelled player for the given ticks. While they have Thoughts it is refused as
     * control; without, the stun's end is kept in their persistent data, never shortened.
     */
    public static void stunFromRepel(Player player, int ticks) {
        if (ThoughtControlGuard.resistForDuration(player, REPEL_SOURCE, null, ticks)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        data.m_128356_(REPEL_STUN, Math.max(data.m_128454_(REPEL_STUN),
                player.m_9236_().m_46467_() + ticks));
    }

    public static boolean isRepelStunned(Player player) {
        return player.getPersistentData().m_128454_(REPEL_STUN) > player.m_9236_().m_46467_();
    }

    /**
     * Lifts the repel stun of a player whose Thoughts came back; its remaining time presses on as
     * refused control. Called after ThoughtControlGuard.recover, so the lift costs no Thought.
     */
    public static void liftRepelStun(Player player) {
        long remaining = player.getPersistentData().m_128454_(REPEL_STUN) - player.m_9236_().m_46467_();
        player.getPersistentData().m_128473_(REPEL_STUN);
        if (remaining > 0L) {
            ThoughtControlGuard.resistForDuration(player, REPEL_SOURCE, null, (int) remaining);
        }
    }
}
