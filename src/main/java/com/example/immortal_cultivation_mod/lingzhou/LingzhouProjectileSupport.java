/*
 * Pins projectiles to a moving ship by storing, in the projectile's persistent data, the ship's
 * identifier, the struck block and the hit point in ship-local coordinates, then re-placing the
 * projectile from that data. attach records the hit, freezes the arrow and runs one update at
 * once. updateAttached is meant to be called repeatedly: it turns the stored local point back into
 * world space with the ship's current transform and re-applies rotation, zero motion and
 * no-gravity. When the ship or the struck block is gone, detach clears every key and restores the
 * earlier gravity flag. markImpact and impactedThisTick share one stored game-time value.
 */
package com.example.immortal_cultivation_mod.lingzhou;

import com.example.immortal_cultivation_mod.mixin.AbstractArrowAccessor;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

final class LingzhouProjectileSupport {
    /**
     * The presence of this key is what marks a projectile as attached; the other keys are only
     * read when it exists.
     */
    private static final String TAG_SHIP = "LingzhouAttachedShip";
    private static final String TAG_BLOCK = "LingzhouAttachedBlock";
    private static final String TAG_LOCAL_X = "LingzhouAttachedX";
    private static final String TAG_LOCAL_Y = "LingzhouAttachedY";
    private static final String TAG_LOCAL_Z = "LingzhouAttachedZ";
    private static final String TAG_YAW_OFFSET = "LingzhouAttachedYaw";
    private static final String TAG_PITCH = "LingzhouAttachedPitch";
    private static final String TAG_OLD_NO_GRAVITY = "LingzhouOldNoGravity";
    private static final String TAG_LAST_IMPACT_TICK = "LingzhouLastImpactTick";

    private LingzhouProjectileSupport() {
    }

    static boolean isAttached(Projectile projectile) {
        return projectile.getPersistentData().m_128403_(TAG_SHIP);
    }

    static void markImpact(Projectile projectile) {
        projectile.getPersistentData().m_128356_(TAG_LAST_IMPACT_TICK, projectile.m_9236_().m_46467_());
    }

    /**
     * A projectile that was never marked fails the type check and reports false; a mark from any
     * earlier tick also reports false.
     */
    static boolean impactedThisTick(Projectile projectile) {
        return projectile.getPersistentData().m_128425_(TAG_LAST_IMPACT_TICK, Tag.TAG_LONG)
                && projectile.getPersistentData().m_128454_(TAG_LAST_IMPACT_TICK) == projectile.m_9236_().m_46467_();
    }

    /**
     * The hit point is stored in ship-local space, so later ship movement and rotation carry the
     * arrow along.
     */
    static void attach(AbstractArrow arrow, LingzhouShipEntity ship, LingzhouShipEntity.RayHit hit) {
        CompoundTag data = arrow.getPersistentData();
        Vec3 local = ship.worldToLocalPoint(hit.location());
        data.m_128362_(TAG_SHIP, ship.m_20148_());
        data.m_128356_(TAG_BLOCK, hit.localPos().m_121878_());
        data.m_128347_(TAG_LOCAL_X, local.f_82479_);
        data.m_128347_(TAG_LOCAL_Y, local.f_82480_);
        data.m_128347_(TAG_LOCAL_Z, local.f_82481_);
        // Yaw is kept relative to the ship: an arrow at 100 hitting a ship at 30 stores 70, and if
        // the ship later turns to 50 the arrow is set to 120. Pitch is stored as it was.
        data.m_128350_(TAG_YAW_OFFSET, arrow.m_146908_() - ship.m_146908_());
        data.m_128350_(TAG_PITCH, arrow.m_146909_());
        // The previous gravity flag must be saved before the next line overwrites it, so detach
        // can put it back.
        data.m_128379_(TAG_OLD_NO_GRAVITY, arrow.m_20068_());
        arrow.m_20242_(true);
        arrow.m_20256_(Vec3.f_82478_);
        ((AbstractArrowAccessor) arrow).immortalCultivation$setInGround(true);
        // Snaps the arrow onto the computed world point in the same call rather than waiting for
        // the next update.
        updateAttached(arrow);
    }

    /**
     * Returns true while the projectile is still attached and false once it is not, including
     * right after a detach.
     */
    static boolean updateAttached(Projectile projectile) {
        CompoundTag data = projectile.getPersistentData();
        if (!data.m_128403_(TAG_SHIP)) return false;
        // On the client nothing is resolved, but an attached projectile is still reported as
        // attached.
        if (!(projectile.m_9236_() instanceof ServerLevel level)) return true;
        Entity entity = level.m_8791_(data.m_128342_(TAG_SHIP));
        BlockPos localBlock = BlockPos.m_122022_(data.m_128454_(TAG_BLOCK));
        // Detaches when the entity is missing or not a ship, when the ship is removed, or when the
        // struck block no longer exists on it.
        if (!(entity instanceof LingzhouShipEntity ship) || ship.m_213877_() || ship.blockAt(localBlock) == null) {
            // A removed ship or a missing block still lets the projectile inherit that ship's
            // movement; without a ship it is left motionless.
            detach(projectile, entity instanceof LingzhouShipEntity attached ? attached.m_20184_() : Vec3.f_82478_);
            return false;
        }
        Vec3 local = new Vec3(data.m_128459_(TAG_LOCAL_X), data.m_128459_(TAG_LOCAL_Y), data.m_128459_(TAG_LOCAL_Z));
        Vec3 world = ship.localToWorldPoint(local);
        projectile.m_6034_(world.f_82479_, world.f_82480_, world.f_82481_);
        projectile.m_146922_(ship.m_146908_() + data.m_128457_(TAG_YAW_OFFSET));
        projectile.m_146926_(data.m_128457_(TAG_PITCH));
        // Motion and gravity are reset on every call, so the projectile cannot drift between
        // updates.
        projectile.m_20256_(Vec3.f_82478_);
        projectile.m_20242_(true);
        if (projectile instanceof AbstractArrow arrow) {
            ((AbstractArrowAccessor) arrow).immortalCultivation$setInGround(true);
        }
        return true;
    }

    private static void detach(Projectile projectile, Vec3 inheritedMovement) {
        CompoundTag data = projectile.getPersistentData();
        // Read before the keys are removed below, since the value is lost afterwards.
        boolean oldNoGravity = data.m_128471_(TAG_OLD_NO_GRAVITY);
        data.m_128473_(TAG_SHIP);
        data.m_128473_(TAG_BLOCK);
        data.m_128473_(TAG_LOCAL_X);
        data.m_128473_(TAG_LOCAL_Y);
        data.m_128473_(TAG_LOCAL_Z);
        data.m_128473_(TAG_YAW_OFFSET);
        data.m_128473_(TAG_PITCH);
        data.m_128473_(TAG_OLD_NO_GRAVITY);
        projectile.m_20242_(oldNoGravity);
        projectile.m_20256_(inheritedMovement);
        if (projectile instanceof AbstractArrow arrow) {
            ((AbstractArrowAccessor) arrow).immortalCultivation$setInGround(false);
        }
    }
}
