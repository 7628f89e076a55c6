// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /**
     * getHitResultOnMoveVector: the first block shape on the move, or a nearer entity whose box,
     * grown by 0.3, the move passes through
     */
    public static HitResult m_278158_(Entity projectile, Predicate<Entity> canHit) {
        Level level = projectile.m_9236_();
        Vec3 from = projectile.m_20182_();
        Vec3 to = from.m_82549_(projectile.m_20184_());
        HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            to = hit.m_82450_();
        }
        Entity nearest = null;
        Vec3 nearestAt = null;
        AABB swept = projectile.m_20191_().m_82369_(projectile.m_20184_()).m_82400_(1.0D);
        for (Entity entity : level.m_6249_(projectile, swept, canHit)) {
            Vec3 at = entity.m_20191_().m_82400_(0.3D).m_82371_(from, to).orElse(null);
            if (at != null && (nearestAt == null || from.m_82557_(at) < from.m_82557_(nearestAt))) {
                nearest = entity;
                nearestAt = at;
            }
        }
        return nearest == null ? hit : new EntityHitResult(nearest, nearestAt);
    }
}
