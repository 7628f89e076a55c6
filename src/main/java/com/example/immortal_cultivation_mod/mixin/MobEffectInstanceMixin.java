package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.forgecompat.BackportedEffectTick;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MobEffectInstance.class)
public abstract class MobEffectInstanceMixin {
    @Shadow @Final private MobEffect f_19502_;
    @Shadow private int f_19503_;
    @Shadow private int f_19504_;

    /**
     * Runs a BackportedEffectTick effect's own tick in place of applyEffectTick. A tick that
     * returns false ends the effect: its duration drops to 0, so the instance's tick reports it
     * expired and the entity removes it.
     */
    @Inject(method = "applyEffect", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$backportedTick(LivingEntity entity, CallbackInfo callback) {
        if (this.f_19502_ instanceof BackportedEffectTick effect) {
            if ((this.f_19503_ > 0 || this.f_19503_ == MobEffectInstance.f_267444_) && !effect.cultivation$applyEffectTick(entity, this.f_19504_)) {
                this.f_19503_ = 0;
            }
            callback.cancel();
        }
    }
}
