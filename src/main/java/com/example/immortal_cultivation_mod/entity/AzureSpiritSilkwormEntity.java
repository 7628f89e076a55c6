/*
 * A pathfinding mob that adds no behaviour of its own to its parent; only its attribute builder,
 * which sets three attributes to 60, 4 and 0, sets it apart.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** The azure spirit silkworm, a Qi Refining beast that spins spirit silk. */
public class AzureSpiritSilkwormEntity extends PathfinderMob {
    public AzureSpiritSilkwormEntity(EntityType<? extends AzureSpiritSilkwormEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Starts from the builder Mob supplies and overrides three values; it returns the builder
     * unbuilt, so a caller can still add to it before finishing it.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 60.0D)
                .m_22268_(Attributes.f_22281_, 4.0D)
                .m_22268_(Attributes.f_22284_, 0.0D);
    }
}
