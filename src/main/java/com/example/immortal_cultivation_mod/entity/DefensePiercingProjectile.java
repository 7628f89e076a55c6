package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.damagesource.DamageSource;

/** A projectile whose hit passes part of its target's defense and shields. */
public interface DefensePiercingProjectile {
    /** The points of defense its hit passes. */
    int defensePiercing();

    /** The factor on what a shield takes of its hit. */
    float shieldPiercingMultiplier();

    /** The defense the source's projectile passes; 0 for any other source or none. */
    static int defenseBypass(DamageSource source) {
        return source != null && source.m_7640_() instanceof DefensePiercingProjectile projectile
                ? projectile.defensePiercing() : 0;
    }

    /** The factor on what a shield takes of the source's hit; 1 for any other source or none. */
    static float shieldMultiplier(DamageSource source) {
        return source != null && source.m_7640_() instanceof DefensePiercingProjectile projectile
                ? projectile.shieldPiercingMultiplier() : 1.0F;
    }
}
