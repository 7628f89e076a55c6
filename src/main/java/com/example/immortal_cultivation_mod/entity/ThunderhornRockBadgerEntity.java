/*
 * Defines a hostile pathfinding beast that has its own attribute values and a fixed stage name. It
 * has no behaviour code of its own.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/** The thunderhorn rock badger, a Qi Refining beast that charges with its horn. */
public class ThunderhornRockBadgerEntity extends PathfinderMob implements Enemy {
    public ThunderhornRockBadgerEntity(EntityType<? extends ThunderhornRockBadgerEntity> type, Level level) {
        super(type, level);
    }

    /**
     * The three values are set on top of the default Mob attributes.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200.0D)
                .m_22268_(Attributes.f_22281_, 16.0D)
                .m_22268_(Attributes.f_22284_, 6.0D);
    }

    /** Its cultivation stage. */
    public String cultivationRealm() {
        // The stage never varies between instances, because the string is a constant.
        return "练气后期";
    }
}
