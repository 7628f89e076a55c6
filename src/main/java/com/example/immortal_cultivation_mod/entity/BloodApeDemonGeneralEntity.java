/*
 * A hostile pathfinding mob, marked through Enemy, whose only code is its attribute builder;
 * BeastMoveBlockBreaker ranks it at realm 4, so its moves break 96 times their base budget.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/** The blood ape demon general, a Nascent Soul beast of brute strength. */
public class BloodApeDemonGeneralEntity extends PathfinderMob implements Enemy {
    public BloodApeDemonGeneralEntity(EntityType<? extends BloodApeDemonGeneralEntity> type, Level level) {
        super(type, level);
    }

    /**
     * The same three-value pattern as the silkworm's builder, with values of 5000, 80 and 20
     * against the silkworm's 60, 4 and 0.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 5000.0D)
                .m_22268_(Attributes.f_22281_, 80.0D)
                .m_22268_(Attributes.f_22284_, 20.0D);
    }
}
