package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/**
 * The wind blade spell's blade in flight, drawn as the spell's ribbons. It flies straight without
 * falling; one that hits nothing is gone after 200 ticks (see SpellProjectileLifetime).
 */
public class WindBladeProjectileEntity extends Projectile {
    public WindBladeProjectileEntity(EntityType<? extends WindBladeProjectileEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_146884_(m_20182_().m_82549_(m_20184_()));
    }
}
