package com.example.immortal_cultivation_mod.externalpower;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Estimates an external attack's tiers from its evidence. Each attack is estimated afresh for its
 * first observations, then answered from a cache of at most 512 attacks until its damage or blast
 * radius changes a lot.
 */
public final class ExternalAttackAnalyzer {
    static final int CACHE_SIZE = 512;
    private static final int INITIAL_OBSERVATIONS = 4;

    private final Map<ExternalAttackProfile.Key, Entry> cache = new LinkedHashMap<>(16, .75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<ExternalAttackProfile.Key, Entry> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    private static final class Entry {
        int observations;
        double damage;
        double radius;
        ExternalAttackProfile.Estimate estimate;
    }

    public synchronized ExternalAttackProfile.Estimate analyze(ExternalAttackProfile.Observation observation, ExternalPowerConfig.Settings settings) {
        Entry entry = cache.get(observation.key());
        double damage = Math.max(observation.damage(), observation.burstDamage());
        if (entry == null || dramatic(entry.damage, damage, 10.0) || dramatic(entry.radius, observation.blastRadius(), 4.0)) {
            entry = new Entry();
            entry.damage = damage;
            entry.radius = observation.blastRadius();
            cache.put(observation.key(), entry);
        }
        entry.observations++;
        if (entry.observations <= INITIAL_OBSERVATIONS || entry.estimate == null) {
            entry.estimate = estimate(observation, settings, entry.observations);
        }
        return entry.estimate;
    }

    public synchronized int size() {
        return cache.size();
    }

    private static boolean dramatic(double before, double now, double factor) {
        if (before <= 0 || now <= 0) {
            return (before > 0) != (now > 0);
        }
        return now > before * factor || now * factor < before;
    }

    /**
     * Power tier: the damage tier (score above the threshold offset, capped while the damage
     * number is the only evidence) or the blast tier (log2 of the radius minus 2), whichever is
     * higher. Penetration: one per defense bypassed. Confidence grows with evidence and with the
     * observations seen (up to 4).
     */
    public static ExternalAttackProfile.Estimate estimate(ExternalAttackProfile.Observation observation, ExternalPowerConfig.Settings settings, int observations) {
        ExternalPowerConfig.Thresholds thresholds = settings.thresholds();
        double damage = Math.max(observation.damage(), observation.burstDamage());
        int damageTier = damage > 0 ? Math.max(0, (int) Math.floor(damageScore(damage, thresholds) - thresholds.damageTierOffset())) : 0;
        boolean blast = observation.blastRadius() > 0;
        int blastTier = blast ? Math.max(0, (int) Math.floor(Math.log(observation.blastRadius()) / Math.log(2.0)) - 2) : 0;
        boolean independent = blast || observation.traits().independent();
        if (!independent) {
            damageTier = Math.min(damageTier, thresholds.damageOnlyCap());
        }
        double confidence = .3 + (independent ? .3 : 0.0) + .1 * Math.min(Math.max(observations, 0), INITIAL_OBSERVATIONS) / INITIAL_OBSERVATIONS;
        return new ExternalAttackProfile.Estimate(Math.max(damageTier, blastTier), observation.traits().bypasses(), confidence);
    }

    /** log10(damage / unit) + offset: with the defaults 100 000 scores exactly 6.0. */
    public static double damageScore(double damage, ExternalPowerConfig.Thresholds thresholds) {
        return Math.log10(damage / thresholds.unit()) + thresholds.offset();
    }
}
