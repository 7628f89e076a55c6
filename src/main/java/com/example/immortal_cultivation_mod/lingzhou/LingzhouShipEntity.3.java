package com.example.immortal_cultivation_mod.lingzhou;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class LingzhouShipEntity extends Entity implements Container, MenuProvider {
    private Map<BlockPos, LingzhouShipData.ShipBlock> blockMap = Map.of();
    private List<BlockPos> collisionHull = List.of();
    private final NonNullList<ItemStack> inventory = NonNullList.m_122780_(5, ItemStack.f_41583_);
    private LingzhouTier tier = LingzhouTier.LOW;
    private BlockPos helmLocal = BlockPos.f_121853_;
    private int minX, minZ, maxX, maxZ;
    private int collisionMinX, collisionMinY, collisionMinZ, collisionMaxX, collisionMaxY, collisionMaxZ;
    private double storedEnergy;
    private UUID owner;
    private final Map<UUID, DeckCarryState> deckCarryStates = new HashMap<>();

    private void notifyAutopilot(Component message) {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        Set<UUID> notified = new HashSet<>();
        if (owner != null) {
            ServerPlayer ownerPlayer = level.m_7654_().m_6846_().m_11259_(owner);
            if (ownerPlayer != null && ownerPlayer.m_9236_() == m_9236_()) {
                ownerPlayer.m_5661_(message, true);
                notified.add(ownerPlayer.m_20148_());
            }
        }
        // Players within 2 blocks of the ship bounds count as aboard.
        AABB aboardBounds = m_20191_().m_82400_(2.0D);
        for (Player player : m_9236_().m_6907_()) {
            // The set keeps the owner from getting the message twice when the owner is also
            // aboard.
            if (player instanceof ServerPlayer serverPlayer && aboardBounds.m_82390_(player.m_20182_()) && notified.add(player.m_20148_())) {
                serverPlayer.m_5661_(message, true);
            }
        }
    }

    private static double movementMultiplier(int upgradeCount) {
        // Counts 1 and 3 both give 1.2; 5, 6 and any other count give 1.0.
        if (upgradeCount == 1 || upgradeCount == 3) return 1.2D;
        if (upgradeCount == 2) return 1.5D;
        if (upgradeCount == 4) return 1.8D;
        if (upgradeCount == 6) return 1.0D;
        return 1.0D;
    }

    private static double controlSpeedMultiplier(int controlMode) {
        // 0 为精准模式，2 为高速模式，其余为巡航模式。
        return switch (controlMode) {
            case 0 -> 0.45D;
            case 2 -> 1.5D;
            default -> 1.0D;
        };
    }

    private static double controlVerticalMultiplier(int controlMode) {
        return switch (controlMode) {
            case 0 -> 0.55D;
            case 2 -> 1.25D;
            default -> 1.0D;
        };
    }

    private static double controlResponse(int controlMode) {
        return switch (controlMode) {
            case 0 -> 0.12D;
            case 2 -> 0.06D;
            default -> 0.075D;
        };
    }

    private Vec3 shipForwardVector(float shipYaw) {
        LingzhouShipData.ShipBlock helm = blockMap.get(helmLocal);
        // A helm with no facing property counts as SOUTH, so local forward is NORTH.
        Direction helmFacing = helm != null && helm.state().m_61138_(BlockStateProperties.f_61374_)
                ? helm.state().m_61143_(BlockStateProperties.f_61374_) : Direction.SOUTH;
        // 舵的朝向取反即为船体局部的前进方向。
        Direction localForward = helmFacing.m_122424_();
        Vec3 localVector = new Vec3(localForward.m_122429_(), 0.0D, localForward.m_122431_());
        return LingzhouShipData.rotateYaw(localVector, shipYaw);
    }

    public static String controlModeKey(int controlMode) {
        return switch (controlMode) {
            case 0 -> "precision";
            case 2 -> "high_speed";
            default -> "cruise";
        };
    }

    private boolean consumeFlightEnergy(double amount) {
        if (hasInfiniteFuel()) return true;
        while (storedEnergy + 0.0000001D < amount && consumeOneFuel());
        if (storedEnergy + 0.0000001D < amount) {
            // When fuel runs out, the leftover energy is discarded and saved as zero.
            storedEnergy = 0.0D;
            saveRuntimeToCore(false);
            return false;
        }
        storedEnergy = Math.max(0.0D, storedEnergy - amount);
        // A successful draw saves only every 20 ticks to limit writes.
        if (f_19797_ % 20 == 0) saveRuntimeToCore(false);
        return true;
    }

    private boolean consumeOneFuel() {
        ItemStack fuel = inventory.get(4);
        // Slot 4 holds fuel; the infinite stone is never consumed as fuel.
        if (fuel.m_41619_() || fuel.m_150930_(ModItems.INFINITE_SPIRIT_STONE.get())) return false;
        int value = fuelValue(fuel);
        // A full store refuses another stone, so a request larger than capacity always fails.
        if (value <= 0 || storedEnergy >= tier.energyCapacity()) return false;
        fuel.m_41774_(1);
        // Surplus is discarded: 9500 stored with capacity 10000 and a 1000 stone gives 10000, and
        // 500 is lost.
        storedEnergy = Math.min(tier.energyCapacity(), storedEnergy + value);
        saveRuntimeToCore(false);
        return true;
    }

    public static int fuelValue(ItemStack stack) {
        if (stack.m_150930_(ModItems.HIGH_SPIRIT_STONE.get())) return 50000;
        if (stack.m_150930_(ModItems.MEDIUM_SPIRIT_STONE.get())) return 10000;
        if (stack.m_150930_(ModItems.SPIRIT_STONE.get())) return 1000;
        return 0;
    }

    /** 将平移与偏航分步推进；整步受阻时逐轴滑行，偏航只在不碰撞时采用。 */
    private ShipMotion collideMovement(Vec3 wanted, float startYaw, float wantedYaw) {
        float yawTravel = Mth.m_14177_(wantedYaw - startYaw);
        // A zero move with a turn under 0.00001 degrees returns at once, so an idle ship runs no
        // collision probes.
        if (wanted.equals(Vec3.f_82478_) && Math.abs(yawTravel) < 0.00001F) return new ShipMotion(wanted, startYaw);
        // 旋转半径按船体边缘外扩半格估算，使转向扫过的弧长也参与分步。
        double longestAxis = Math.max(Math.abs(wanted.f_82479_), Math.max(Math.abs(wanted.f_82480_), Math.abs(wanted.f_82481_)));
        // Radius is the farthest hull edge from the local origin, half a block past the outer
        // block centres; minX -3 and maxX 4 give max(3.5, 4.5) = 4.5.
        double horizontalRadius = Math.max(Math.max(Math.abs(minX - 0.5D), Math.abs(maxX + 0.5D)), Math.max(Math.abs(minZ - 0.5D), Math.abs(maxZ + 0.5D)));
        // Arc swept by that edge; radius 4.5 turning 10 degrees travels 4.5 * 0.1745, about 0.79
        // blocks.
        double rotationalTravel = horizontalRadius * Math.toRadians(Math.abs(yawTravel));
        // Neither straight nor turning travel may exceed 0.3 blocks per step; 0.79 / 0.3 rounds up
        // to 3 steps, and there is always at least one.
        int steps = Math.max(1, (int) Math.ceil(Math.max(longestAxis, rotationalTravel) / 0.3D));
        Vec3 step = wanted.m_82490_(1.0D / steps);
        float yawStep = yawTravel / steps;
        Vec3 accepted = Vec3.f_82478_;
        float acceptedYaw = startYaw;
        for (int index = 0; index < steps; index++) {
            Vec3 complete = accepted.m_82549_(step);
            float nextYaw = acceptedYaw + yawStep;
            // A full step is taken only when its translation and its turn are both clear.
            if (!wouldCollide(complete, nextYaw)) {
                accepted = complete;
                acceptedYaw = nextYaw;
                continue;
            }
            // The turn alone is kept if it fits at the last accepted offset; otherwise this step's
            // share of the turn is dropped and the final yaw falls short of wantedYaw.
            if (!wouldCollide(accepted, nextYaw)) acceptedYaw = nextYaw;
            // Slide axes in the order Y, X, Z, each tested with the parts already kept, so a
            // blocked axis becomes zero while the others still move.
            double y = wouldCollide(accepted.m_82520_(0.0D, step.f_82480_, 0.0D), acceptedYaw) ? 0.0D : step.f_82480_;
            double x = wouldCollide(accepted.m_82520_(step.f_82479_, y, 0.0D), acceptedYaw) ? 0.0D : step.f_82479_;
            double z = wouldCollide(accepted.m_82520_(x, y, step.f_82481_), acceptedYaw) ? 0.0D : step.f_82481_;
            accepted = accepted.m_82520_(x, y, z);
        }
        return new ShipMotion(accepted, acceptedYaw);
    }

    /** 先检查与其他飞舟的重叠，再逐个检查碰撞外壳方块在目标位置是否与世界碰撞。 */
    private boolean wouldCollide(Vec3 movement, float yaw) {
        // A ship with an empty hull never collides with the world or with other ships.
        if (collisionHull.isEmpty()) return false;
        if (wouldCollideWithShip(m_20182_().m_82549_(movement), yaw)) return true;
        double footprint = rotatedBlockFootprint(yaw);
        for (BlockPos local : collisionHull) {
            Vec3 center = localBlockCenter(local, yaw).m_82549_(m_20182_()).m_82549_(movement);
            AABB sample = AABB.m_165882_(center, footprint, 0.92D, footprint);
            if (m_9236_().m_186434_(this, sample).iterator().hasNext()) return true;
        }
        return false;
    }

    /**
     * 两只舟当前已经相交时，只拒绝不能减小重叠体积的移动，保留从嵌入状态拉开的路径。
     */
    private boolean wouldCollideWithShip(Vec3 candidatePosition, float candidateYaw) {
        // Overlap with another ship is refused if it is new, or if it does not shrink by more than
        // 1e-7; only moves that pull two embedded ships apart get through.
        AABB candidate = transformedCollisionBounds(candidatePosition, candidateYaw);
        AABB current = transformedCollisionBounds(m_20182_(), m_146908_());
        // The query box is widened by 0.25 so ships just outside the candidate bounds are still
        // found.
        for (LingzhouShipEntity other : m_9236_().m_6443_(LingzhouShipEntity.class, candidate.m_82400_(0.25D),
                ship -> ship != this && !ship.m_213877_() && !ship.collisionHull.isEmpty())) {
            AABB otherBounds = other.transformedCollisionBounds(other.m_20182_(), other.m_146908_());
            double candidateOverlap = overlapVolume(candidate, otherBounds);
            if (candidateOverlap <= 1.0E-7D) continue;
            double currentOverlap = overlapVolume(current, otherBounds);
            if (currentOverlap <= 1.0E-7D || candidateOverlap >= currentOverlap - 1.0E-7D) return true;
        }
        return false;
    }

    /** 按给定偏航旋转碰撞范围的四角，取其世界坐标下的轴对齐包围盒。 */
    private AABB transformedCollisionBounds(Vec3 origin, float yaw) {
        // 0.501 instead of 0.5 makes two flush hulls overlap by 0.002 on that axis, so touching
        // counts as contact.
        double localMinX = collisionMinX - 0.501D;
        double localMaxX = collisionMaxX + 0.501D;
        double localMinZ = collisionMinZ - 0.501D;
        double localMaxZ = collisionMaxZ + 0.501D;
        Vec3[] corners = {
                new Vec3(localMinX, 0.0D, localMinZ), new Vec3(localMinX, 0.0D, localMaxZ),
                new Vec3(localMaxX, 0.0D, localMinZ), new Vec3(localMaxX, 0.0D, localMaxZ)
        };
        // Bounds of the four rotated corners; at 45 degrees this box is larger than the hull
        // itself.
        double worldMinX = Double.POSITIVE_INFINITY, worldMaxX = Double.NEGATIVE_INFINITY;
        double worldMinZ = Double.POSITIVE_INFINITY, worldMaxZ = Double.NEGATIVE_INFINITY;
        for (Vec3 corner : corners) {
            Vec3 rotated = LingzhouShipData.rotateYaw(corner, yaw).m_82549_(origin);
            worldMinX = Math.min(worldMinX, rotated.f_82479_);
            worldMaxX = Math.max(worldMaxX, rotated.f_82479_);
            worldMinZ = Math.min(worldMinZ, rotated.f_82481_);
            worldMaxZ = Math.max(worldMaxZ, rotated.f_82481_);
        }
        // Only yaw is applied, so the height span is not rotated and covers the top block with the
        // added 1.0.
        return new AABB(worldMinX, origin.f_82480_ + collisionMinY, worldMinZ,
                worldMaxX, origin.f_82480_ + collisionMaxY + 1.0D, worldMaxZ);
    }

    private static double overlapVolume(AABB first, AABB second) {
        // Each axis is clamped at zero, so boxes that are disjoint on any axis give zero volume.
        double x = Math.max(0.0D, Math.min(first.f_82291_, second.f_82291_) - Math.max(first.f_82288_, second.f_82288_));
        double y = Math.max(0.0D, Math.min(first.f_82292_, second.f_82292_) - Math.max(first.f_82289_, second.f_82289_));
        double z = Math.max(0.0D, Math.min(first.f_82293_, second.f_82293_) - Math.max(first.f_82290_, second.f_82290_));
        return x * y * z;
    }

    private void carryDeckEntities(Vec3 oldPosition, float oldYaw, Vec3 newPosition, float newYaw) {
        AABB oldShipBounds = transformedCollisionBounds(oldPosition, oldYaw);
        AABB newShipBounds = transformedCollisionBounds(newPosition, newYaw);
        // The search covers both the old and new poses plus 1.5 blocks, so entities on a
        // fast-moving ship stay in range.
        AABB search = oldShipBounds.m_82367_(newShipBounds).m_82400_(1.5D);
        List<Entity> candidates = new ArrayList<>(m_9236_().m_6249_(this, search, candidate ->
                !candidate.m_20365_(this) && candidate != this && !(candidate instanceof LingzhouShipEntity)
                        && !(candidate instanceof Projectile) && !(candidate.m_20201_() instanceof LingzhouShipEntity)
                        && !candidate.m_213877_()));
        // 近期站在甲板上的玩家即使不在搜索盒内也继续携带；否则按其本 tick 的轨迹是否扫过船体判断。
        AABB sweptShipBounds = search;
        // Players not found by the search can still be added here by recent deck support or by a
        // path that crosses the ship.
        for (Player player : m_9236_().m_6907_()) {
            if (player.m_5833_() || player.m_213877_() || player.m_20365_(this)
                    || player.m_20201_() instanceof LingzhouShipEntity || candidates.contains(player)) continue;
            DeckCarryState carryState = deckCarryStates.get(player.m_20148_());
            if (wasDeckSupportedRecently(carryState, 20)) {
                candidates.add(player);
                continue;
            }
            Vec3 previous = new Vec3(player.f_19854_, player.f_19855_, player.f_19856_);
            // The path box is padded by half the width or height plus 0.25, so a fast move that
            // skips past the hull between ticks still intersects it.
            AABB path = new AABB(previous, player.m_20182_())
                    .m_82377_(player.m_20205_() * 0.5D + 0.25D, player.m_20206_() * 0.5D + 0.25D, player.m_20205_() * 0.5D + 0.25D);
            if (path.m_82381_(sweptShipBounds)) candidates.add(player);
        }
        for (Entity entity : candidates) {
            Vec3 beforeCarry = entity.m_20182_();
            DeckCarryState carryState = deckCarryStates.get(entity.m_20148_());
            boolean recentlySupported = wasDeckSupportedRecently(carryState, 20);
            Vec3 oldLocal = LingzhouShipData.inverseRotateYaw(entity.m_20182_().m_82546_(oldPosition), oldYaw);
            Vec3 previousLocal = LingzhouShipData.inverseRotateYaw(new Vec3(entity.f_19854_, entity.f_19855_, entity.f_19856_).m_82546_(oldPosition), oldYaw);
            double verticalMotion = entity.m_20184_().f_82480_;
            // 未明显上升时，检查实体是否刚踏上台阶。
            if (verticalMotion <= 0.05D) {
                double steppedFloor = findStepUpFloor(entity, previousLocal, oldLocal);
                if (Double.isFinite(steppedFloor)) {
                    oldLocal = new Vec3(oldLocal.f_82479_, steppedFloor, oldLocal.f_82481_);
                }
            }
            double floor = supportingFloor(oldLocal, entity.m_20205_());
            // 近期有支撑的实体离开甲板后，在下方三格内仍有支撑面时视为仍在舟上。
            double airborneFloor = Double.NaN;
            if (!Double.isFinite(floor) && recentlySupported) {
                airborneFloor = supportingFloorBelow(oldLocal, entity.m_20205_(), 3.0D);
            }
            // Airborne carry allows 0.08 below to 3 blocks above the floor found beneath.
            boolean airborneAboard = Double.isFinite(airborneFloor)
                    && oldLocal.f_82480_ >= airborneFloor - 0.08D && oldLocal.f_82480_ <= airborneFloor + 3.0D;
            if (!Double.isFinite(floor) && !airborneAboard) {
                releaseDeckSupport(entity);
                // 不在甲板上：先拦截穿过船壳的轨迹，否则只做虚拟碰撞修正。
                if (stopSweptEntityAtHull(entity, oldPosition, oldYaw, newPosition, newYaw)) {
                    syncPlayerCorrection(entity);
                    continue;
                }
                Vec3 beforeCollision = entity.m_20182_();
                resolveVirtualCollision(entity);
                // A squared distance of 1e-10 (1e-5 blocks) is the threshold for a correction that
                // must be sent.
                if (entity.m_20182_().m_82557_(beforeCollision) > 0.0000000001D) syncPlayerCorrection(entity);
                continue;
            }
            // Near the deck means 0.08 below to 0.22 above the floor height.
            boolean closeToDeck = Double.isFinite(floor) && oldLocal.f_82480_ >= floor - 0.08D && oldLocal.f_82480_ <= floor + 0.22D;
            // 贴近甲板且着地或不上升时视为站立；贴近甲板、近期有支撑且正在上升时视为起跳。
            boolean grounded = closeToDeck && (entity.m_20096_() || verticalMotion <= 0.0D);
            boolean launching = closeToDeck && verticalMotion > 0.05D && recentlySupported;
            boolean carriedAirborne = launching || airborneAboard;
            if (!grounded && !carriedAirborne) {
                releaseDeckSupport(entity);
                Vec3 beforeCollision = entity.m_20182_();
                resolveVirtualCollision(entity);
                if (entity.m_20182_().m_82557_(beforeCollision) > 0.0000000001D) syncPlayerCorrection(entity);
                continue;
            }

            Vec3 rotated = LingzhouShipData.rotateYaw(oldLocal, newYaw).m_82549_(newPosition);
            double targetY = rotated.f_82480_;
            // 站立的实体贴合到甲板高度，空中实体保持随船变换后的高度。
            if (grounded) targetY = newPosition.f_82480_ + floor;
            entity.m_6034_(rotated.f_82479_, targetY, rotated.f_82481_);
            // 空中实体不视为着地；站立实体清除下落速度和摔落距离。
            if (carriedAirborne) {
                entity.m_6853_(false);
                touchDeckCarryState(entity);
            } else if (entity.m_20184_().f_82480_ < 0.0D) {
                entity.m_20334_(entity.m_20184_().f_82479_, 0.0D, entity.m_20184_().f_82481_);
                entity.f_19789_ = 0.0F;
            }
            Vec3 beforeCollision = entity.m_20182_();
            resolveVirtualCollision(entity);
            boolean collisionCorrected = entity.m_20182_().m_82557_(beforeCollision) > 0.0000000001D;
            // Support is marked after collision correction, so an entity pushed aside still keeps
            // the carry window.
            if (grounded) markDeckSupported(entity);
            if (collisionCorrected) {
                syncPlayerCorrection(entity);
            } else {
                syncPlayerCarry(entity, beforeCarry, grounded, false);
            }
        }
    }

    private boolean stopSweptEntityAtHull(Entity entity, Vec3 oldShipPosition, float oldShipYaw, Vec3 newShipPosition, float newShipYaw) {
        return stopSweptEntityAtHull(entity, new Vec3(entity.f_19854_, entity.f_19855_, entity.f_19856_),
                oldShipPosition, oldShipYaw, newShipPosition, newShipYaw);
    }

    /** 在船体局部坐标中分步采样实体轨迹，进入船壳时把实体停在最后一个空位上。 */
    private boolean stopSweptEntityAtHull(Entity entity, Vec3 previousWorld, Vec3 oldShipPosition, float oldShipYaw, Vec3 newShipPosition, float newShipYaw) {
        Vec3 start = LingzhouShipData.inverseRotateYaw(previousWorld.m_82546_(oldShipPosition), oldShipYaw);
        Vec3 end = LingzhouShipData.inverseRotateYaw(entity.m_20182_().m_82546_(newShipPosition), newShipYaw);
        Vec3 travel = end.m_82546_(start);
        double distance = travel.m_82553_();
        // Relative motion of 0.3 blocks or less is never stopped.
        if (distance <= 0.3D) return false;
        // Sampling matches the 0.3-block step used for ship motion; 1.0 block gives 4 samples of
        // 0.25.
        int steps = Math.max(1, (int) Math.ceil(distance / 0.3D));
        Vec3 lastClear = start;
        // 起点已在船壳内时，离开船壳之前不做拦截，以便嵌入的实体脱出。
        boolean reachedClearSpace = !intersectsVirtualHull(entity, start);
        for (int index = 1; index <= steps; index++) {
            Vec3 sample = start.m_82549_(travel.m_82490_((double) index / steps));
            if (intersectsVirtualHull(entity, sample)) {
                if (!reachedClearSpace) continue;
                // The stop point is mapped with the new ship pose, so the entity ends up beside
                // the hull where it is now.
                Vec3 stoppedWorld = LingzhouShipData.rotateYaw(lastClear, newShipYaw).m_82549_(newShipPosition);
                boolean descending = entity.m_20184_().f_82480_ < 0.0D;
                entity.m_6034_(stoppedWorld.f_82479_, stoppedWorld.f_82480_, stoppedWorld.f_82481_);
                entity.m_20256_(Vec3.f_82478_);
                // Only a falling entity is set on the ground with its fall cleared; a rising or
                // level one keeps its state.
                if (descending) {
                    entity.m_6853_(true);
                    entity.f_19789_ = 0.0F;
                }
                return true;
            }
            reachedClearSpace = true;
            lastClear = sample;
        }
        return false;
    }

    /** 在服务端拦截外部实体本次移动中穿过当前船壳的轨迹。 */
    public boolean stopExternalEntitySweep(Entity entity, Vec3 previousWorld) {
        // Client side does nothing; moves under 0.3 blocks (0.09 squared) are ignored.
        if (m_9236_().f_46443_ || entity.m_20365_(this) || entity.m_213877_()
                || entity.m_20182_().m_82557_(previousWorld) <= 0.09D) return false;
        AABB path = new AABB(previousWorld, entity.m_20182_())
                .m_82377_(entity.m_20205_() * 0.5D + 0.25D, entity.m_20206_() * 0.5D + 0.25D, entity.m_20205_() * 0.5D + 0.25D);
        // Coarse test before the sampled sweep: the path must reach within 0.5 blocks of the ship
        // bounds.
        if (!path.m_82381_(m_20191_().m_82400_(0.5D))) return false;
        // Old and new ship poses are the same because the ship itself does not move in this call.
        boolean stopped = stopSweptEntityAtHull(entity, previousWorld, m_20182_(), m_146908_(), m_20182_(), m_146908_());
        if (stopped) syncPlayerCorrection(entity);
        return stopped;
    }

    private static final class DeckCarryState {
        private final ArrayDeque<PendingCarry> pendingCarries = new ArrayDeque<>();
        private int lastSupportedTick = Integer.MIN_VALUE;
        private int lastTouchedTick;
    }

    private record ShipMotion(Vec3 movement, float yaw) {
    }
}
