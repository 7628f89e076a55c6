package com.example.immortal_cultivation_mod.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * How long a spell's projectile lives before it goes on its own: a waiting light orb 600 ticks,
 * the other spell projectiles 200. The end is a game time kept in the entity's saved data, so a
 * projectile reloaded from its save does not start its life again.
 */
public final class SpellProjectileLifetime {
    private static final String DEADLINE_KEY = "ImmortalCultivationSpellDeadline";

    private SpellProjectileLifetime() {
    }

    /** The projectile's life in ticks; 0 for entities that are no spell's, which keep their own. */
    public static int maximumTicks(Entity entity) {
        if (entity instanceof LightBeamProjectileEntity) {
            return 600;
        }
        return entity instanceof WindBladeProjectileEntity || entity instanceof LightningProjectileEntity
                || entity instanceof ElementalTechniqueProjectileEntity ? 200 : 0;
    }

    /** Discards the projectile once its life is over; whether it did. */
    public static boolean expire(Entity entity) {
        int maximum = maximumTicks(entity);
        if (maximum <= 0) {
            return false;
        }
        CompoundTag data = entity.getPersistentData();
        long now = entity.m_9236_().m_46467_();
        if (!data.m_128441_(DEADLINE_KEY)) {
            data.m_128356_(DEADLINE_KEY, now + maximum - entity.f_19797_);
        }
        if (now < data.m_128454_(DEADLINE_KEY)) {
            return false;
        }
        entity.m_146870_();
        return true;
    }
}
