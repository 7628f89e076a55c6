package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * A mortal NPC, of the archetype "fanren": the body of JindanCultivatorEntity with a mortal's
 * health and strength. Its profile holds the mortal stage and no method, so it never cultivates.
 */
public class FanrenNpcEntity extends JindanCultivatorEntity {
    public FanrenNpcEntity(EntityType<? extends FanrenNpcEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22281_, 1.0D);
    }

    @Override
    public String npcArchetype() {
        return "fanren";
    }
}
