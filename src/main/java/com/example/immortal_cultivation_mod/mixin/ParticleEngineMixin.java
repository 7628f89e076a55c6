/*
 * Applies three client-side particle changes. It lifts every EvictingQueue capacity created in
 * ParticleEngine to at least MOD_PARTICLES_PER_LAYER. It skips the tick of any particle
 * TemporalSlowflowClient asks to delay. It thins listed particle types spawned near the camera
 * while the player has a shield or the SOLAR_BODY effect. Thinning uses one static counter instead
 * of randomness, so which particles survive depends only on how many candidates came before.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.TemporalSlowflowClient;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ParticleEngine.class)
public class ParticleEngineMixin {

    /**
     * Math.max makes this a floor, so a queue created with a larger capacity keeps it.
     */
    private static final int MOD_PARTICLES_PER_LAYER = 65536;
    /**
     * Squared radii are compared with the squared camera distance, so no square root is needed: 8
     * blocks for shield types, 6 for solar types.
     */
    private static final double FIRST_PERSON_SHIELD_RADIUS_SQR = 8.0D * 8.0D;
    private static final double FIRST_PERSON_SOLAR_RADIUS_SQR = 6.0D * 6.0D;
    /**
     * Static, so every engine shares it, and it advances only for thinning candidates, so other
     * particles never shift the pattern. When the int wraps negative, floorMod still yields 0 to
     * 9.
     */
    private static int immortalCultivation$firstPersonDensitySequence;

    /**
     * method "*" with require 0 hits every EvictingQueue.create call in the class and does not
     * fail when none is found.
     */
    @ModifyArg(
            method = "*",
            at = @At(value = "INVOKE", target = "Lcom/google/common/collect/EvictingQueue;create(I)Lcom/google/common/collect/EvictingQueue;", remap = false),
            index = 0,
            require = 0
    )
    private static int immortalCultivation$increaseParticleCap(int original) {
        return Math.max(original, MOD_PARTICLES_PER_LAYER);
    }

    @Inject(method = "tickParticle(Lnet/minecraft/client/particle/Particle;)V", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$dragParticlesThroughSlowflow(Particle particle, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole tickParticle body, so the particle is not advanced
        // this tick.
        if (TemporalSlowflowClient.shouldDelayParticle(particle)) {
            ci.cancel();
        }
    }

    @Inject(
            method = "createParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)Lnet/minecraft/client/particle/Particle;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void immortalCultivation$reduceOwnerFirstPersonParticles(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, CallbackInfoReturnable<Particle> cir) {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no player or level, or when m_92176_().m_90612_() is false, every particle is
        // created normally.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || !minecraft.f_91066_.m_92176_().m_90612_()) {
            return;
        }

        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        double distanceSqr = camera.m_82531_(x, y, z);
        ParticleType<?> type = options.m_6012_();
        // A particle is thinned only if its mod condition, distance and type all hold, for either
        // the shield case or the solar case.
        boolean personalShieldParticle = ClientData.shieldAmount() > 0.0F
                && distanceSqr <= FIRST_PERSON_SHIELD_RADIUS_SQR
                && immortalCultivation$isShieldParticle(type);
        boolean highSolarParticle = minecraft.f_91074_.m_21023_(ModEffects.SOLAR_BODY.get())
                && distanceSqr <= FIRST_PERSON_SOLAR_RADIUS_SQR
                && immortalCultivation$isSolarParticle(type);
        if (!personalShieldParticle && !highSolarParticle) {
            return;
        }

        // Sequences 0 to 9 times 7 mod 10 give 0, 7, 4, 1, 8, 5, 2, 9, 6, 3. Only 0, 1 and 2 pass,
        // so exactly three of every ten consecutive candidates survive, spread apart rather than
        // in a run.
        int sample = Math.floorMod(immortalCultivation$firstPersonDensitySequence++ * 7, 10);
        // Keeps roughly three in ten of these particles near the first-person camera.
        if (sample >= 3) {
            // Setting a return value cancels createParticle, so the particle is never built and
            // the caller receives null.
            cir.setReturnValue(null);
        }
    }

    /**
     * METHOD_QI_LIGHT and several vanilla types also appear in the shield list, so such a particle
     * can qualify under either condition.
     */
    private static boolean immortalCultivation$isSolarParticle(ParticleType<?> type) {
        return type == ModParticles.METHOD_QI_LIGHT.get()
                || type == ModParticles.METHOD_QI_FIRE.get()
                || type == ModParticles.SOLAR_EMBER.get()
                || type == ModParticles.SOLAR_CORE.get()
                || type == ParticleTypes.f_123805_ || type == ParticleTypes.f_123744_
                || type == ParticleTypes.f_123747_ || type == ParticleTypes.f_175830_
                || type == ParticleTypes.f_123796_ || type == ParticleTypes.f_123810_
                || type == ParticleTypes.f_123755_ || type == ParticleTypes.f_123794_
                || type == ParticleTypes.f_123759_;
    }

    private static boolean immortalCultivation$isShieldParticle(ParticleType<?> type) {
        return type == ModParticles.METHOD_QI_EARTH.get()
                || type == ModParticles.METHOD_QI_WIND.get()
                || type == ModParticles.METHOD_QI_WATER.get()
                || type == ModParticles.METHOD_QI_BLOOD.get()
                || type == ModParticles.METHOD_QI_LIGHT.get()
                || type == ModParticles.METHOD_QI_NEUTRAL.get()
                || type == ParticleTypes.f_123805_ || type == ParticleTypes.f_123794_
                || type == ParticleTypes.f_123814_ || type == ParticleTypes.f_123796_
                || type == ParticleTypes.f_123812_ || type == ParticleTypes.f_123759_
                || type == ParticleTypes.f_123810_ || type == ParticleTypes.f_123747_
                || type == ParticleTypes.f_123798_ || type == ParticleTypes.f_123796_
                || type == ParticleTypes.f_123766_ || type == ParticleTypes.f_123777_
                || type == ParticleTypes.f_123809_;
    }
}
