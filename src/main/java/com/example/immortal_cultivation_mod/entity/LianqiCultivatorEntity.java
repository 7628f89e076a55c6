package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * A Qi Refining cultivator NPC, of the archetype "lianqi": the cultivator body of
 * JindanCultivatorEntity with a Qi Refining cultivator's health and strength.
 */
public class LianqiCultivatorEntity extends JindanCultivatorEntity {
    public LianqiCultivatorEntity(EntityType<? extends LianqiCultivatorEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 60.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22281_, 4.0D)
                .m_22268_(Attributes.f_22284_, 2.0D);
    }

    @Override
    public String npcArchetype() {
        return "lianqi";
    }
}
