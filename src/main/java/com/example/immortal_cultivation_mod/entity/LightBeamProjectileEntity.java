package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.SpellEmitterPresets;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/**
 * The light ball spell's orb: a sphere of light drawn as the spell's ribbons, shedding the ball's
 * particles and broad beam on its clients. It flies straight without falling, or waits where it
 * is; one that hits nothing is gone after 600 ticks, a reload included (see
 * SpellProjectileLifetime).
 */
public class LightBeamProjectileEntity extends Projectile {
    public LightBeamProjectileEntity(EntityType<? extends LightBeamProjectileEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_146884_(m_20182_().m_82549_(m_20184_()));
        if (m_9236_().f_46443_) {
            SpellEmitterPresets.emit(m_9236_(), "ball", m_20182_(), f_19797_ - 1, 1.0F);
        }
    }
}
