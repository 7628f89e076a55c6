/*
 * Exposes Projectile's onHit and canHitEntity as Mixin invokers. Casting any Projectile to this
 * interface lets mod code deliver a chosen HitResult or test whether an entity can be hit.
 */
package com.example.immortal_cultivation_mod.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Projectile.class)
public interface ProjectileInvoker {
    @Invoker("onHit")
    void immortalCultivation$hitVirtualBlock(HitResult result);

    @Invoker("canHitEntity")
    boolean immortalCultivation$canHitEntity(Entity entity);
}
