package com.example.immortal_cultivation_mod.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/**
 * A technique's elemental shot, of the kind that names its element: an ice spike (frost) or a
 * blasting flame pill (fire). It flies straight from its caster and goes at the end of its life
 * (SpellProjectileLifetime); what it does to what it meets comes with the technique that casts it.
 */
public class ElementalTechniqueProjectileEntity extends Projectile {
    private static final double SPEED = 1.5D;

    /** The shot's kind. */
    public enum Kind {
        BINGZHUI_YU, YANBAO_DAN
    }

    private Kind kind = Kind.BINGZHUI_YU;

    public ElementalTechniqueProjectileEntity(EntityType<? extends ElementalTechniqueProjectileEntity> type,
            Level level) {
        super(type, level);
    }

    /** A shot leaving the caster's eyes along their look. */
    public ElementalTechniqueProjectileEntity(Level level, LivingEntity caster, Kind kind) {
        this(ModEntities.ELEMENTAL_TECHNIQUE_PROJECTILE.get(), level);
        this.kind = kind;
        m_5602_(caster);
        m_146884_(caster.m_146892_());
        m_20256_(caster.m_20154_().m_82490_(SPEED));
    }

    public Kind kind() {
        return kind;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_) {
            m_146884_(m_20182_().m_82549_(m_20184_()));
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Kind", kind.name());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        for (Kind value : Kind.values()) {
            if (value.name().equals(tag.m_128461_("Kind"))) {
                kind = value;
            }
        }
    }
}
