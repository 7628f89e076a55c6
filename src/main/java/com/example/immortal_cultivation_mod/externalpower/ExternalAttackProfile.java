package com.example.immortal_cultivation_mod.externalpower;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** What is known of one attack from another mod, and the tiers estimated from it. */
public final class ExternalAttackProfile {
    private ExternalAttackProfile() {
    }

    /**
     * Kinds of the attack. The first seven are evidence of its nature; the last five are defenses
     * it bypasses, which raise penetration only.
     */
    public record Traits(boolean explosion, boolean beam, boolean fire, boolean ranged, boolean magic,
            boolean lightning, boolean physical, boolean bypassesArmor, boolean bypassesShield,
            boolean bypassesEnchantments, boolean bypassesEffects, boolean bypassesInvulnerability) {
        /** Evidence of strength besides the damage number. */
        boolean independent() {
            return explosion || beam || fire || magic || lightning;
        }

        int bypasses() {
            return (bypassesArmor ? 1 : 0) + (bypassesShield ? 1 : 0) + (bypassesEnchantments ? 1 : 0)
                    + (bypassesEffects ? 1 : 0) + (bypassesInvulnerability ? 1 : 0);
        }
    }

    /** The attack: the mod credited with it, its damage type and what dealt it. */
    public record Key(String mod, ResourceLocation damageType, @Nullable ResourceLocation mob,
            @Nullable ResourceLocation projectile, @Nullable ResourceLocation weapon,
            @Nullable ResourceLocation explosionSource) {
    }

    /**
     * One hit: its damage now and before reduction, knockback, projectile speed, blast radius
     * (-1 none), area radius, distance (-1 unknown), the hits and damage of its burst, and the
     * burst's length in ticks.
     */
    public record Observation(Key key, Traits traits, float damage, float originalDamage,
            double knockback, double projectileSpeed, double blastRadius, double areaRadius,
            double distance, int hits, double burstDamage, int burstTicks) {
    }

    /** Tiers on the realm scale (0 mortal, 5 化神) and how sure the estimate is (0 to 1). */
    public record Estimate(int powerTier, int penetrationTier, double confidence) {
    }
}
