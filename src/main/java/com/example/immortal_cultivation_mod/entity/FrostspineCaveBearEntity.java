/*
 * Makes a hostile pathfinding beast whose only logic is a fixed attribute set and a fixed
 * cultivation stage; everything else it does comes from PathfinderMob.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/** The frostspine cave bear, a Foundation beast of claws and frost. */
public class FrostspineCaveBearEntity extends PathfinderMob implements Enemy {
    public FrostspineCaveBearEntity(EntityType<? extends FrostspineCaveBearEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the mob defaults and sets health 600, attack damage 40 and armor 8.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 600.0D)
                .m_22268_(Attributes.f_22281_, 40.0D)
                .m_22268_(Attributes.f_22284_, 8.0D);
    }

    /** Its cultivation stage. */
    public String cultivationRealm() {
        // Every bear gives the same fixed stage string, with nothing saved or varied per bear.
        return "筑基后期";
    }
}
