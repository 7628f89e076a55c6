/*
 * Inside Camera.setup, swaps the vanilla 4.0 distance constant for the ship's cameraDistance()
 * when the camera entity's m_20202_ is a LingzhouShipEntity whose m_6688_ is that same entity;
 * otherwise the constant passes through.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipEntity;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(Camera.class)
public abstract class LingzhouCameraMixin {

    @Shadow private Entity f_90551_;

    /**
     * Replaces the vanilla third-person camera distance with the ship's own
     * distance while the camera entity is piloting a lingzhou.
     */
    @ModifyConstant(method = "setup", constant = @Constant(doubleValue = 4.0D))
    private double immortalCultivation$lingzhouCameraDistance(double vanillaDistance) {
        if (this.f_90551_ != null
                && this.f_90551_.m_20202_() instanceof LingzhouShipEntity ship
                && ship.m_6688_() == this.f_90551_) {
            // Narrowed to float and widened back to double, so the result keeps only float
            // precision.
            return (float) ship.cameraDistance();
        }
        return vanillaDistance;
    }
}
