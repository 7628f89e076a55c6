/*
 * Forge event handlers connecting players, projectiles and explosions to nearby ship entities. A
 * dismount pass set by allowDismount is consumed in onMount, and sneaking off a ship is cancelled
 * without one. Each server player's position is recorded at the start of its tick and taken at the
 * end, so ships can stop or correct movement that passed through their hull. Projectiles are
 * traced before and after they move; the nearest ship hit is applied unless a vanilla hit is at
 * least as close. Explosions are forwarded to every ship within a radius-based box.
 */
package com.example.immortal_cultivation_mod.lingzhou;

import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.mixin.ProjectileInvoker;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class LingzhouEvents {
    /**
     * A concurrent set, because onMount reads it on the client side and removes from it on the
     * server side.
     */
    private static final Set<UUID> ALLOWED_DISMOUNTS = ConcurrentHashMap.newKeySet();
    /**
     * Holds entries only within one tick: put at the tick start and removed at the tick end, or on
     * the skip path.
     */
    private static final Map<UUID, Vec3> PLAYER_TICK_STARTS = new HashMap<>();

    private LingzhouEvents() {}

    /**
     * Grants a single pass, which the next server-side dismount from a ship uses up.
     */
    public static void allowDismount(Player player) {
        ALLOWED_DISMOUNTS.add(player.m_20148_());
    }

    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        // Only handles a player dismounting from a ship; mounting and other entities pass through
        // unchanged.
        if (!event.isDismounting() || !(event.getEntityBeingMounted() instanceof LingzhouShipEntity ship)
            || !(event.getEntityMounting() instanceof Player player)) {
            return;
        }
        // The pass is consumed here on the server even when nothing would have been cancelled; the
        // client only reads it. Removed ships and dead players may always leave.
        boolean allowed = player.m_9236_().f_46443_
            ? ALLOWED_DISMOUNTS.contains(player.m_20148_())
            : ALLOWED_DISMOUNTS.remove(player.m_20148_());
        if (allowed || ship.m_213877_() || !player.m_6084_()) return;
        // Sneaking alone does not leave a ship unless the dismount was explicitly allowed.
        if (player.m_6144_()) {
            event.setCanceled(true);
        }
    }

    /**
     * Highest priority, so the position is recorded before other handlers move the player.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void rememberPlayerPositionBeforeMovement(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        if (event.player instanceof ServerPlayer player) {
            PLAYER_TICK_STARTS.put(player.m_20148_(), player.m_20182_());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void preventFastPlayerTunneling(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Spectators, players riding a ship and non-server levels are skipped, but their recorded
        // start is still removed so it cannot linger into a later tick.
        if (!(event.player instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)
            || player.m_5833_() || player.m_20202_() instanceof LingzhouShipEntity) {
            if (event.player instanceof ServerPlayer cleanupPlayer) PLAYER_TICK_STARTS.remove(cleanupPlayer.m_20148_());
            return;
        }

        Vec3 current = player.m_20182_();
        Vec3 previous = PLAYER_TICK_STARTS.remove(player.m_20148_());
        if (previous == null) {
            // Without a recorded start position, use whichever estimate covers the longer path.
            previous = new Vec3(player.f_19854_, player.f_19855_, player.f_19856_);
            // The velocity estimate is the current position minus the current velocity.
            Vec3 velocityPrevious = current.m_82546_(player.m_20184_());
            if (current.m_82557_(velocityPrevious) > current.m_82557_(previous)) {
                previous = velocityPrevious;
            }
        }
        resolveAcceptedPlayerMovement(player, previous);
    }

    /**
     * Returns true as soon as one ship either stops a sweep or corrects the movement; later ships
     * in the list are not consulted.
     */
    public static boolean resolveAcceptedPlayerMovement(ServerPlayer player, Vec3 previous) {
        if (!(player.m_9236_() instanceof ServerLevel level) || player.m_5833_() || player.m_213877_()
            || player.m_20202_() instanceof LingzhouShipEntity
            || previous == null || previous.m_82557_(player.m_20182_()) < 1.0E-10) {
            return false;
        }
        Vec3 current = player.m_20182_();
        // The box spanning both positions grows by half the player's width plus 1 on each side, so
        // 1.3 blocks for a width of 0.6, and by the height plus 1 vertically.
        AABB search = new AABB(previous, current).m_82377_(
            player.m_20205_() * 0.5D + 1.0D,
            player.m_20206_() + 1.0D,
            player.m_20205_() * 0.5D + 1.0D
        );
        for (LingzhouShipEntity ship : level.m_45976_(LingzhouShipEntity.class, search)) {
            if (ship.stopExternalEntitySweep(player, previous)) return true;
            if (ship.resolveExternalPlayerMovement(player, previous)) return true;
        }
        return false;
    }

    /**
     * Returns the first carry found among ships within 2 blocks of the player's box, or the zero
     * vector when no ship reports one.
     */
    public static Vec3 unacknowledgedPlayerCarry(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level) || player.m_5833_() || player.m_213877_()
            || player.m_20202_() instanceof LingzhouShipEntity) {
            return Vec3.f_82478_;
        }
        AABB search = player.m_20191_().m_82400_(2.0D);
        for (LingzhouShipEntity ship : level.m_45976_(LingzhouShipEntity.class, search)) {
            Vec3 carry = ship.unacknowledgedCarry(player);
            // A squared length at or below 1e-12 counts as no carry.
            if (carry.m_82556_() > 1.0E-12D) return carry;
        }
        return Vec3.f_82478_;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void collideProjectilesBeforeMovement(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof Projectile projectile)
            || !(projectile.m_9236_() instanceof ServerLevel level)
            || projectile.m_213877_()) return;
        // Attached projectiles and projectiles that already hit this tick are left to
        // LingzhouProjectileSupport.
        if (LingzhouProjectileSupport.updateAttached(projectile)) return;
        if (LingzhouProjectileSupport.impactedThisTick(projectile)) return;

        Vec3 start = projectile.m_20182_();
        // Before movement, the path is predicted as the current position plus the velocity.
        Vec3 end = start.m_82549_(projectile.m_20184_());
        collideProjectileAlongPath(level, projectile, start, end);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void collideProjectilesAfterMovement(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Projectile projectile)
            || !(projectile.m_9236_() instanceof ServerLevel level)) return;
        if (LingzhouProjectileSupport.updateAttached(projectile)) return;
        if (projectile.m_213877_() || LingzhouProjectileSupport.impactedThisTick(projectile)) return;

        Vec3 end = projectile.m_20182_();
        Vec3 start = new Vec3(projectile.f_19854_, projectile.f_19855_, projectile.f_19856_);
        // When the old and new positions coincide, the start is rebuilt from the velocity; if the
        // velocity is also negligible, the call below returns early.
        if (start.m_82557_(end) < 1.0E-8) {
            Vec3 velocityStart = end.m_82546_(projectile.m_20184_());
            if (velocityStart.m_82557_(end) > 1.0E-8) start = velocityStart;
        }
        collideProjectileAlongPath(level, projectile, start, end);
    }

    private static void collideProjectileAlongPath(ServerLevel level, Projectile projectile, Vec3 start, Vec3 end) {
        if (start.m_82557_(end) < 1.0E-10) return;
        // The search box grows by half the projectile's width plus 0.5 blocks so hulls near the
        // path are included.
        AABB path = new AABB(start, end).m_82400_(projectile.m_20205_() * 0.5D + 0.5D);

        LingzhouShipEntity nearestShip = null;
        LingzhouShipEntity.RayHit nearestHit = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (LingzhouShipEntity ship : level.m_45976_(LingzhouShipEntity.class, path)) {
            LingzhouShipEntity.RayHit hit = ship.traceProjectile(start, end);
            if (hit == null) continue;
            // Squared distances are compared, which picks the same nearest hit as true distances.
            double distance = start.m_82557_(hit.location());
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestShip = ship;
                nearestHit = hit;
            }
        }
        if (nearestShip != null) {
            // A vanilla hit that is at least as close as the hull takes precedence.
            HitResult vanillaHit = ProjectileUtil.m_278158_(
                projectile, ((ProjectileInvoker) projectile)::immortalCultivation$canHitEntity
            );
            // Both distances are squared, and the 1e-8 tolerance lets an equally close vanilla hit
            // win.
            if (vanillaHit.m_6662_() != HitResult.Type.MISS
                && start.m_82557_(vanillaHit.m_82450_()) <= nearestDistance + 1.0E-8) {
                return;
            }
            nearestShip.handleProjectileImpact(projectile, nearestHit);
        }
    }

    @SubscribeEvent
    public static void damageVirtualHullWithExplosions(ExplosionEvent.Detonate event) {
        // Only explosions for which m_254884_ returns true reach the hull.
        if (!(event.getLevel() instanceof ServerLevel level) || !event.getExplosion().m_254884_()) return;
        Vec3 center = event.getExplosion().getPosition();
        // The reach is twice the radius plus 2, so a radius of 4 gives 10. The box below is 20
        // blocks wide and centred on the explosion.
        double reach = GameApi.explosionRadius(event.getExplosion()) * 2.0D + 2.0D;
        AABB area = AABB.m_165882_(center, reach * 2.0D, reach * 2.0D, reach * 2.0D);
        for (LingzhouShipEntity ship : level.m_45976_(LingzhouShipEntity.class, area)) {
            ship.applyExplosion(event.getExplosion());
        }
    }
}
