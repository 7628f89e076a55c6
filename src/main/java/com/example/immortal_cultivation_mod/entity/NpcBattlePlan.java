package com.example.immortal_cultivation_mod.entity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

/**
 * An NPC's plan for one fight, which it changes at most once per decision delay. It probes at
 * first, keeping its Qi and its unrevealed arts; it presses a witnessed opening or an enemy far
 * more spent than itself; it turns to survival at critical health, or when it is overwhelmed and
 * below what its personality bears; and only when it is trapped, with no route, teleport or
 * healing left, after three failed escapes, does it make a last stand, which a spar never becomes.
 */
public final class NpcBattlePlan {
    /** Health at which every NPC turns to survival. */
    private static final float CRITICAL_HEALTH = 0.1F;
    private static final int LAST_STAND_EXITS = 3;
    /** How long a failed escape counts. */
    private static final long EXIT_MEMORY = 200L;

    /** What the NPC is after. */
    public enum Mode {
        SURVIVAL, PROBE, PRESSURE, FRENZY
    }

    /**
     * What the NPC sees of the fight: its own health and Qi (shares of their maximum), how far
     * the enemy's realm is above its own, its allies and enemies near, the hits it took lately,
     * the enemy's health and Qi (shares), whether it saw an opening, whether it has an escape
     * route, a teleport, healing or a shield, whether the enemy fights at range, the share of its
     * health it lost lately, and whether the fight is a spar.
     */
    public record Situation(float health, float qi, int realmDelta, int allies, int enemies, int recentHits,
            float enemyHealth, float enemyQi, boolean opening, boolean route, boolean teleport,
            boolean healing, boolean shield, boolean enemyRanged, float damageTaken, boolean sparring) {
        boolean overwhelmed() {
            return enemies > allies + 1 || realmDelta >= 2 || damageTaken >= 0.3F;
        }
    }

    private UUID enemy;
    private String personality = "";
    private Mode mode = Mode.PROBE;
    private long changed;
    private final Deque<Long> failedExits = new ArrayDeque<>();

    /** Starts the plan against the enemy: probing, free to change its mind at once. */
    public void begin(UUID enemy, long now, int delay, String personality) {
        this.enemy = enemy;
        this.personality = personality == null ? "" : personality;
        mode = Mode.PROBE;
        changed = now - delay;
        failedExits.clear();
    }

    /** The enemy the plan is against; null before it begins. */
    public UUID enemy() {
        return enemy;
    }

    /** An escape that did not get away. */
    public void failedEscape(long now) {
        failedExits.addLast(now);
    }

    /** Takes up the mode the situation calls for, once the delay since the last change is over. */
    public void update(Situation situation, long now, int delay) {
        while (!failedExits.isEmpty() && now - failedExits.peekFirst() > EXIT_MEMORY) {
            failedExits.removeFirst();
        }
        Mode wanted = wanted(situation);
        if (wanted != mode && now - changed >= delay) {
            mode = wanted;
            changed = now;
        }
    }

    private Mode wanted(Situation s) {
        boolean survival = s.health() <= CRITICAL_HEALTH || s.overwhelmed() && s.health() <= bearable();
        if (survival) {
            boolean trapped = !s.route() && !s.teleport() && !s.healing();
            return trapped && !s.sparring() && failedExits.size() >= LAST_STAND_EXITS ? Mode.FRENZY : Mode.SURVIVAL;
        }
        boolean spent = s.enemyHealth() < s.health() * 0.5F && s.enemyQi() < s.qi();
        return s.opening() || spent ? Mode.PRESSURE : Mode.PROBE;
    }

    /** The lowest health the personality fights on at while overwhelmed. */
    private float bearable() {
        return switch (personality) {
            case "cautious" -> 0.5F;
            case "gentle" -> 0.4F;
            case "proud" -> 0.25F;
            default -> 0.15F;
        };
    }

    public Mode mode() {
        return mode;
    }

    public boolean frenzy() {
        return mode == Mode.FRENZY;
    }

    public boolean pressure() {
        return mode == Mode.PRESSURE;
    }

    /**
     * Whether the NPC spends the cost out of its Qi: never more than it has; in an emergency, in
     * survival or a last stand all of it, else at most half of what is left and never the last
     * tenth of its maximum.
     */
    public boolean canSpend(int cost, int qi, int maxQi, boolean emergency) {
        if (cost > qi) {
            return false;
        }
        if (emergency || mode == Mode.SURVIVAL || mode == Mode.FRENZY) {
            return true;
        }
        return cost <= qi / 2 && qi - cost >= maxQi / 10;
    }

    /**
     * What showing an art costs the plan, against the art's weight (its share of the NPC's Qi):
     * nothing once it was seen or in an emergency, a little while pressing, most while probing.
     */
    public double revealPenalty(double weight, boolean revealed, boolean emergency) {
        if (revealed || emergency || mode == Mode.SURVIVAL || mode == Mode.FRENZY) {
            return 0.0D;
        }
        return weight * (mode == Mode.PRESSURE ? 40.0D : 100.0D);
    }
}
