package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/**
 * The crimson-sky flame flood dragon, a beast of the Nascent Soul realm whose soul can flee its
 * dead body (EscapedYuanyingCoreEntity). Its flight, breath, scales and bones come with the beasts
 * area; until then it is a plain hostile mob of its health and strength.
 */
public class CrimsonSkyFlameFloodDragonEntity extends PathfinderMob implements Enemy {
    public CrimsonSkyFlameFloodDragonEntity(EntityType<? extends CrimsonSkyFlameFloodDragonEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 6000.0D)
                .m_22268_(Attributes.f_22281_, 60.0D)
                .m_22268_(Attributes.f_22277_, 48.0D);
    }
}
