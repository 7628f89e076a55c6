/*
 * Makes Level.removeBlock refuse, on server worlds, any position SmallSectProtection reports as
 * locked, returning false as if nothing was removed.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.event.SmallSectProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class LevelRemoveBlockMixin {
    /** A locked small sect's blocks are not removed. */
    @Inject(method = "removeBlock(Lnet/minecraft/core/BlockPos;Z)Z", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$keepLockedSect(BlockPos pos, boolean moving,
            CallbackInfoReturnable<Boolean> callback) {
        // The cast through Object lets the mixin test its target's real type; client worlds are
        // never checked and remove blocks as usual.
        if ((Object) this instanceof ServerLevel level && SmallSectProtection.isLocked(level, pos)) {
            callback.setReturnValue(false);
        }
    }
}
