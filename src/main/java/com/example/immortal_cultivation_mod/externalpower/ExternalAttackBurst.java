package com.example.immortal_cultivation_mod.externalpower;

import java.util.UUID;

import javax.annotation.Nullable;

/** Hits of one attacker's attack close together, counted as one burst. */
public record ExternalAttackBurst(long firstTick, long lastTick, int hits, double totalDamage) {
    /** One attacker's attack on one target; attackers never share a burst. */
    public record Key(ExternalAttackProfile.Key attack, @Nullable UUID attacker, @Nullable UUID target) {
    }

    /** Adds a hit; a gap longer than maxGap ticks since the last hit starts a new burst. */
    public static ExternalAttackBurst observe(@Nullable ExternalAttackBurst previous, long tick, double damage, int maxGap) {
        if (previous == null || tick - previous.lastTick() > maxGap || tick < previous.lastTick()) {
            return new ExternalAttackBurst(tick, tick, 1, damage);
        }
        return new ExternalAttackBurst(previous.firstTick(), tick, previous.hits() + 1, previous.totalDamage() + damage);
    }
}
