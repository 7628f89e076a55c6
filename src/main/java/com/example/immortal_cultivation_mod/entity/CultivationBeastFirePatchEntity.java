/*
 * Keeps a stationary burning patch that, where f_46443_ is false, counts down its lifetime, emits
 * particles on even updates, and on each 20th update damages and briefly ignites living entities
 * in its expanded box. configure sets owner, damage, lifetime and radius with lower bounds, and
 * reading saved data re-applies the same bounds to the keys that m_7380_ writes. The owner is
 * stored as a UUID and looked up on each damage pass, so it is excluded only while that lookup
 * finds it.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class CultivationBeastFirePatchEntity extends Entity {
    /**
     * A UUID rather than an entity reference, so it can be written to and read from the tag; null
     * means no owner is excluded.
     */
    private UUID ownerId;
    private float damagePerSecond = 20.0F;
    private int lifeTicks = 60;
    private double radius = 1.35D;

    public CultivationBeastFirePatchEntity(EntityType<? extends CultivationBeastFirePatchEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    public void configure(Entity owner, float damagePerSecond, int lifeTicks, double radius) {
        this.ownerId = owner == null ? null : owner.m_20148_();
        // Bounds: negative damage becomes 0, lifetime at least 1 update, radius at least 0.25.
        this.damagePerSecond = Math.max(0.0F, damagePerSecond);
        this.lifeTicks = Math.max(1, lifeTicks);
        this.radius = Math.max(0.25D, radius);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            return;
        }
        // Decremented before the check, so the default 60 removes the patch on its 60th server
        // update, before that update's particles or damage.
        if (--this.lifeTicks <= 0) {
            this.m_146870_();
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        if ((this.f_19797_ & 1) == 0) {
            server.m_8767_(ParticleTypes.f_175834_, this.m_20185_(), this.m_20186_() + 0.12D, this.m_20189_(), 3, this.radius * 0.45D, 0.08D, this.radius * 0.45D, 0.015D);
            server.m_8767_(ParticleTypes.f_123762_, this.m_20185_(), this.m_20186_() + 0.18D, this.m_20189_(), 1, this.radius * 0.3D, 0.05D, this.radius * 0.3D, 0.005D);
        }
        // Damage runs only when f_19797_ is a multiple of 20, once per 20 updates.
        if (this.f_19797_ % 20 != 0) {
            return;
        }
        // When the owner cannot be found, owner is null and the owner check excludes nobody.
        Entity owner = this.ownerId == null ? null : server.m_8791_(this.ownerId);
        // The box grows by radius on both horizontal axes and by a fixed 0.8 vertically.
        AABB area = this.m_20191_().m_82377_(this.radius, 0.8D, this.radius);
        for (LivingEntity target : server.m_6443_(LivingEntity.class, area,
                candidate -> candidate.m_6084_() && candidate != owner && !(candidate instanceof CultivationBestiaryBeastEntity))) {
            // Ignite is applied only when m_6469_ returns true for the damage.
            if (target.m_6469_(this.m_269291_().m_269104_(this, owner), this.damagePerSecond)) {
                GameApi.igniteForSeconds(target, 2.0F);
            }
        }
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A missing Owner key leaves the patch ownerless; the numeric fields are clamped exactly
        // as in configure.
        this.ownerId = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.damagePerSecond = Math.max(0.0F, tag.m_128457_("DamagePerSecond"));
        this.lifeTicks = Math.max(1, tag.m_128451_("LifeTicks"));
        this.radius = Math.max(0.25D, tag.m_128459_("Radius"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (this.ownerId != null) {
            tag.m_128362_("Owner", this.ownerId);
        }
        tag.m_128350_("DamagePerSecond", this.damagePerSecond);
        tag.m_128405_("LifeTicks", this.lifeTicks);
        tag.m_128347_("Radius", this.radius);
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }
}
