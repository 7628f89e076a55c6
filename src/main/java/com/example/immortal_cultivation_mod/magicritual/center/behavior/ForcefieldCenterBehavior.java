package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The forcefield of a defense center. Defense centers come with the magic ritual area; until then
 * no forcefield stands and no attack is stopped.
 */
public final class ForcefieldCenterBehavior {
    private ForcefieldCenterBehavior() {
    }

    /**
     * Whether a forcefield stops the attacker's blow of this damage on its way from origin to
     * target; a stopped blow hurts no one.
     */
    public static boolean interceptAttackPath(Entity attacker, Vec3 origin, Vec3 target, float damage) {
        return false;
    }
}
