package com.example.immortal_cultivation_mod.magicritual.center;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * What a magic center's effects do to those near it. Forcefields are raised by defense centers,
 * which come with the magic ritual area; until then no route is blocked.
 */
public final class CenterEffectSupport {
    private CenterEffectSupport() {
    }

    /** Whether a forcefield the actor may not pass stands between from and to. */
    public static boolean isForcefieldRouteBlocked(LivingEntity actor, Vec3 from, Vec3 to) {
        return false;
    }
}
