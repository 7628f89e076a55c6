package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * A weaker being under realm pressure: its movement speed is halved and it is pinned down, its
 * upward motion taken every tick, so it can neither jump nor rise. Weiya renews it while the being
 * stands in the field.
 */
public class WeiyaSuppressedEffect extends MobEffect {
    public WeiyaSuppressedEffect() {
        super(MobEffectCategory.HARMFUL, 0x4A3B2A);
        m_19472_(Attributes.f_22279_, "5E0C7A4B-3F21-4D8E-9B6A-2C71D0E3F845", -0.5D,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        Vec3 motion = entity.m_20184_();
        if (motion.f_82480_ > 0.0D) {
            entity.m_20334_(motion.f_82479_, 0.0D, motion.f_82481_);
        }
    }

    /** Every tick, on the client as well, where a player's own jumps are made. */
    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true;
    }
}
