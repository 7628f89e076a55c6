/*
 * Provides a resizable hitbox part named after a model bone. It forwards damage, m_6087_,
 * m_142340_ and identity checks to its parent entity. Static helpers walk any chain of parts up to
 * the first non-part entity. The part keeps no synced data, writes nothing to NBT, and
 * moveCenterTo places it by its centre rather than its base.
 */
package com.example.immortal_cultivation_mod.entity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

public final class ModelBonePartEntity<T extends Entity> extends PartEntity<T> {
    private final String boneName;
    private EntityDimensions dimensions;

    public ModelBonePartEntity(T parent, String boneName, float width, float height) {
        super(parent);
        this.boneName = boneName;
        this.dimensions = EntityDimensions.m_20395_(width, height);
        m_6210_();
    }

    public String boneName() {
        return boneName;
    }

    /**
     * Sizes are clamped to at least 0.01. A change under 0.0001 on both axes returns early, so
     * m_6210_ is not called again for the same size.
     */
    public void resize(float width, float height) {
        float safeWidth = Math.max(0.01F, width);
        float safeHeight = Math.max(0.01F, height);
        if (Math.abs(dimensions.f_20377_ - safeWidth) < 0.0001F && Math.abs(dimensions.f_20378_ - safeHeight) < 0.0001F) {
            return;
        }

        dimensions = EntityDimensions.m_20395_(safeWidth, safeHeight);
        m_6210_();
    }

    public static Entity resolveParent(Entity entity) {
        Entity resolved = entity;
        // Loops rather than stepping once, so a part whose parent is itself a part still resolves
        // to the outer entity. A non-part, including null, comes back unchanged.
        while (resolved instanceof ModelBonePartEntity<?> part) {
            resolved = part.getParent();
        }
        return resolved;
    }

    @Nullable
    public static LivingEntity resolveLiving(Entity entity) {
        Entity resolved = resolveParent(entity);
        return resolved instanceof LivingEntity living ? living : null;
    }

    public void moveCenterTo(Vec3 center) {
        // Subtracts half the height because the position is the box's base. A centre at y 10 with
        // height 2 gives y 9.
        m_6034_(center.f_82479_, center.f_82480_ - dimensions.f_20378_ * 0.5D, center.f_82481_);
    }

    @Override
    protected void m_8097_() {}

    @Override
    protected void m_7378_(CompoundTag tag) {}

    @Override
    protected void m_7380_(CompoundTag tag) {}

    @Override
    public boolean m_6087_() {
        return getParent().m_6084_();
    }

    @Override
    @Nullable
    public ItemStack m_142340_() {
        return getParent().m_142340_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Forwards to the parent only when this part's m_6673_ is false for the source.
        return !m_6673_(source) && getParent().m_6469_(source, amount);
    }

    @Override
    public boolean m_7306_(Entity entity) {
        return this == entity || getParent() == entity;
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return dimensions;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }
}
