package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * A Foundation Establishment cultivator NPC, of the archetype "zhuji": the cultivator body of
 * JindanCultivatorEntity with a Foundation cultivator's health and strength.
 */
public class ZhujiCultivatorEntity extends JindanCultivatorEntity {
    public ZhujiCultivatorEntity(EntityType<? extends ZhujiCultivatorEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 300.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22281_, 8.0D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22284_, 8.0D);
    }

    @Override
    public String npcArchetype() {
        return "zhuji";
    }

    /** Its profile's maximum Qi; the profile is made first if it has none. */
    public int npcMaxQi() {
        NpcProfile.ensure(this, npcArchetype());
        return NpcProfile.maxQi(this, npcArchetype());
    }
}
