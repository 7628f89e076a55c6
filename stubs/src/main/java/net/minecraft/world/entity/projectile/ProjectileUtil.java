// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** getHitResultOnMoveVector: the stand-in traces nothing, so the move always misses */
    public static HitResult m_278158_(Entity projectile, Predicate<Entity> canHit) {
        Vec3 end = projectile.m_20182_().m_82549_(projectile.m_20184_());
        Vec3 motion = projectile.m_20184_();
        return BlockHitResult.m_82426_(end, Direction.m_122372_(motion.f_82479_, motion.f_82480_, motion.f_82481_),
                BlockPos.m_274446_(end));
    }
}
