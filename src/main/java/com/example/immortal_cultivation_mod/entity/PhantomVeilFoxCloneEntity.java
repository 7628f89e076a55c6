/*
 * A mob with one point of health that discards itself on the server once its tick count passes its
 * lifetime.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** A phantom the veil fox leaves behind: foxfires pass through it, and it fades after ten seconds. */
public class PhantomVeilFoxCloneEntity extends PathfinderMob {
    /**
     * Counted in ticks: the check below is strict, so at 20 ticks a second the phantom is removed
     * on its 201st tick.
     */
    private static final int LIFETIME = 200;

    public PhantomVeilFoxCloneEntity(EntityType<? extends PhantomVeilFoxCloneEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 1.0D);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only the server removes the phantom; the client's copy goes when the server removes it.
        if (!m_9236_().f_46443_ && f_19797_ > LIFETIME) {
            m_146870_();
        }
    }
}
