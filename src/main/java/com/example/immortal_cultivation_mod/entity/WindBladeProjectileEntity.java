package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/**
 * The wind blade spell's blade. It flies straight on its motion and, having hit nothing, goes at
 * the end of its life (SpellProjectileLifetime); what it does to what it meets comes with the
 * spell that casts it.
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
        if (!m_9236_().f_46443_ && !SpellProjectileLifetime.expire(this)) {
            m_146884_(m_20182_().m_82549_(m_20184_()));
        }
    }
}
