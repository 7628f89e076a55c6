package com.example.immortal_cultivation_mod.lingzhou;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class LingzhouShipEntity extends Entity implements Container, MenuProvider {
    private static final Logger LOGGER = LogUtils.getLogger();
    private List<BlockPos> collisionHull = List.of();
    private LingzhouTier tier = LingzhouTier.LOW;

    private boolean inputForward;
    private boolean inputBack;
    private boolean inputLeft;
    private boolean inputRight;
    private boolean inputUp;
    private boolean inputDown;
    private int inputTicks;

    private float roll;
    private float previousRoll;

    private boolean coreActive = true;
    private double storedEnergy;
    private double currentConsumption;
    private int movementMode = 0;
    private int controlMode = 1;

    private boolean autopilotActive;
    private int autopilotTargetX;
    private int autopilotTargetY;
    private int autopilotTargetZ;
    private int autopilotBlockedTicks;
    private int autopilotAvoidanceDirection; // 1 = slip over the obstacle, -1 = slip under it.
    private int autopilotAvoidanceClearTicks;

    private boolean detachedDebris;

    @Nullable
    private Vec3 lastServerTickPosition;
    private final Map<UUID, VirtualMiningProgress> miningProgress = new HashMap<>();
    private final Map<UUID, DeckCarryState> deckCarryStates = new HashMap<>();

    private record ShipMotion(Vec3 movement, float yaw) {}

    private record AutopilotPlan(Vec3 velocity, float yaw) {}

    private static final class DeckCarryState {
        private final ArrayDeque<PendingCarry> pendingCarries = new ArrayDeque<>();
        /**
         * MIN_VALUE marks a state that has never been supported.
         */
        private int lastSupportedTick = Integer.MIN_VALUE;
        private int lastTouchedTick;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20242_(true);
        this.f_19794_ = true;
        this.previousRoll = this.roll;

        if (this.m_9236_().f_46443_) {
            return;
        }

        long gameTime = this.m_9236_().m_46467_();
        // Mining entries expire after 2 game ticks without update; carry states expire after 100
        // untouched counts of f_19797_.
        this.miningProgress.entrySet().removeIf(entry -> gameTime - entry.getValue().lastUpdateTick() > 2L);
        this.deckCarryStates.entrySet().removeIf(entry -> this.f_19797_ - entry.getValue().lastTouchedTick > 100);
        Vec3 oldPosition = this.m_20182_();
        float oldYaw = this.m_146908_();
        LivingEntity pilot = this.resolvePilot();
        // Warns when the position moved by more than 1e-4 blocks (squared 1e-8) since the end of
        // the previous pass.
        if (pilot != null && this.lastServerTickPosition != null
                && oldPosition.m_82557_(this.lastServerTickPosition) > 1.0E-8) {
            LOGGER.warn("[LingzhouDebug] external position correction ship={} expected={} actual={}",
                    this.m_19879_(), formatVector(this.lastServerTickPosition), formatVector(oldPosition));
        }

        // Post-decrement: with inputTicks at 3, stored input survives three more passes and is
        // cleared on the fourth. Without a pilot it is cleared at once.
        if (pilot == null || this.inputTicks-- <= 0) {
            this.clearInput();
        }

        // Stored flags are merged with the pilot's own f_20902_ and f_20900_ using a 0.01 dead
        // zone. Up has no pilot fallback; down also follows m_6144_.
        boolean forward = this.inputForward
                || (pilot != null && pilot.f_20902_ > 0.01F);
        boolean back = this.inputBack
                || (pilot != null && pilot.f_20902_ < -0.01F);
        boolean left = this.inputLeft
                || (pilot != null && pilot.f_20900_ > 0.01F);
        boolean right = this.inputRight
                || (pilot != null && pilot.f_20900_ < -0.01F);
        boolean up = this.inputUp;
        boolean down = this.inputDown
                || (pilot != null && pilot.m_6144_());
        boolean manualInput = forward || back || left || right || up || down;
        // Manual input cancels autopilot before the movement mode is chosen, so this pass already
        // uses manual rules.
        if (this.autopilotActive && manualInput) {
            this.clearAutopilot();
            this.saveRuntimeToCore(false);
            if (pilot instanceof ServerPlayer serverPlayer) {
                serverPlayer.m_5661_(Component
                        .m_237115_("message.immortal_cultivation_mod.lingzhou.autopilot_manual_override"), true);
            }
        }

        Vec3 velocity = this.m_20184_();
        float turn = 0.0F;
        float desiredYaw = oldYaw;

        if (this.coreActive) {
            this.movementMode = this.autopilotActive
                    ? this.calculateAutopilotMovementMode()
                    : this.calculateMovementMode(velocity, forward, back, left, right, up);
            this.currentConsumption = this.baseConsumptionPerSecond()
                    * movementMultiplier(this.movementMode);
            // Consumption is per second and is spent in twentieths, e.g. 40 per second costs 2 per
            // pass. Running dry turns the core off, cancels autopilot and drops all input.
            if (!this.consumeFlightEnergy(this.currentConsumption / 20.0D)) {
                this.coreActive = false;
                this.currentConsumption = 0.0D;
                // Mode 5 is set only here; neither mode calculation returns it.
                this.movementMode = 5;
                this.clearAutopilot();
                this.clearInput();
                this.saveRuntimeToCore(false);
                this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11738_,
                        SoundSource.BLOCKS, 1.25F, 0.55F);
                if (pilot instanceof ServerPlayer serverPlayer) {
                    serverPlayer.m_5661_(Component
                            .m_237115_("message.immortal_cultivation_mod.lingzhou.fuel_exhausted"), true);
                }
            }
        }
        if (!this.coreActive) {
            this.clearInput();
        }

        if (this.coreActive && this.autopilotActive) {
            AutopilotPlan plan = this.createAutopilotPlan(velocity, oldYaw);
            velocity = plan.velocity();
            desiredYaw = plan.yaw();
        } else if (this.coreActive && pilot != null) {
            // Left and right together cancel. The ship turns 1.35 degrees per pass, negative for
            // left.
            if (left != right) {
                turn = left ? -1.35F : 1.35F;
            }
            desiredYaw = oldYaw + turn;

            double selectedSpeed = this.tier.maximumSpeed()
                    * controlSpeedMultiplier(this.controlMode) * this.speedMultiplier();
            // Reverse runs at 42% of the selected speed, e.g. 1.0 forward gives 0.42 back;
            // pressing both gives no drive.
            double drive = forward == back ? 0.0D : (forward ? selectedSpeed : -selectedSpeed * 0.42D);
            Vec3 horizontal = this.shipForwardVector(desiredYaw).m_82490_(drive);
            Vec3 target = new Vec3(
                    horizontal.f_82479_,
                    up == down ? 0.0D
                            : (up ? 0.18D * controlVerticalMultiplier(this.controlMode)
                                    : -0.18D * controlVerticalMultiplier(this.controlMode)),
                    horizontal.f_82481_);
            // With no drive the blend is a gentle 0.10, so the ship eases to a stop rather than
            // halting.
            double response = drive == 0.0D ? 0.10D : controlResponse(this.controlMode);
            velocity = velocity.m_165921_(target, response);
        } else if (this.coreActive) {
            // A core that is on but has no pilot damps horizontal speed by 10% and vertical by 18%
            // per pass.
            velocity = new Vec3(velocity.f_82479_ * 0.90D, velocity.f_82480_ * 0.82D,
                    velocity.f_82481_ * 0.90D);
        } else {
            // With the core off the ship falls: 0.08 added downward per pass, capped at 3.92, plus
            // 0.5% horizontal drag.
            velocity = new Vec3(velocity.f_82479_ * 0.995D, Math.max(-3.92D, velocity.f_82480_ - 0.08D),
                    velocity.f_82481_ * 0.995D);
        }

        // Speeds under 0.001 (squared under 1e-6) snap to zero.
        if (velocity.m_82556_() < 1.0E-6D) {
            velocity = Vec3.f_82478_;
        }

        ShipMotion motion = this.collideMovement(velocity, oldYaw, desiredYaw);
        Vec3 accepted = motion.movement();
        boolean debugMovement = pilot != null && this.f_19797_ % 20 == 0;
        if (debugMovement && velocity.m_82556_() > 1.0E-5D && accepted.m_82556_() < 1.0E-10D) {
            LOGGER.warn("[LingzhouDebug] movement fully blocked ship={} collidingAtCurrentTransform={}",
                    this.m_19879_(), this.wouldCollide(Vec3.f_82478_, oldYaw));
        }
        this.m_146922_(motion.yaw());
        this.m_6034_(this.m_20185_() + accepted.f_82479_, this.m_20186_() + accepted.f_82480_,
                this.m_20189_() + accepted.f_82481_);
        if (this.autopilotActive) {
            this.updateAutopilotAvoidance(velocity, accepted, motion.yaw());
        }
        boolean arrived = false;
        if (this.autopilotActive) {
            Vec3 destination = this.autopilotTargetPosition();
            double remaining = this.m_20182_().m_82557_(destination);
            // Arrival is within 0.05 blocks (squared compare). The final snap is skipped if it
            // would collide, but the trip still counts as arrived.
            if (remaining <= 0.05D * 0.05D) {
                Vec3 correction = destination.m_82546_(this.m_20182_());
                if (!this.wouldCollide(correction, this.m_146908_())) {
                    this.m_146884_(destination);
                    accepted = this.m_20182_().m_82546_(oldPosition);
                }
                arrived = true;
                this.clearAutopilot();
                this.notifyAutopilot(Component.m_237110_(
                        "message.immortal_cultivation_mod.lingzhou.autopilot_arrived",
                        this.autopilotTargetX, this.autopilotTargetY, this.autopilotTargetZ));
                this.saveRuntimeToCore(false);
            } else if (velocity.m_82556_() > 1.0E-5D
                    && this.m_20182_().m_82557_(destination) >= oldPosition.m_82557_(destination) - 1.0E-5D) {
                boolean changingAltitudeAroundObstacle = this.autopilotAvoidanceDirection != 0
                        && accepted.f_82480_ * this.autopilotAvoidanceDirection > 0.005D;
                if (changingAltitudeAroundObstacle) {
                    this.autopilotBlockedTicks = 0;
                } else {
                    this.autopilotBlockedTicks++;
                }
                if (this.autopilotBlockedTicks >= 100) {
                    this.clearAutopilot();
                    this.notifyAutopilot(Component
                            .m_237115_("message.immortal_cultivation_mod.lingzhou.autopilot_blocked"));
                    this.saveRuntimeToCore(false);
                }
            } else {
                this.autopilotBlockedTicks = 0;
            }
        }
        // Stored velocity becomes the accepted movement, so momentum on a blocked axis is lost.
        // Arrival zeroes it.
        this.m_20256_(arrived ? Vec3.f_82478_ : accepted);

        for (Entity passenger : this.m_20197_()) {
            this.m_7332_(passenger);
        }
        if (debugMovement) {
            LOGGER.info("[LingzhouDebug] server tick ship={} pilot={} core={} energy={} "
                            + "input[F={} B={} L={} R={} U={} D={}] requested={} accepted={} "
                            + "position[{} -> {}] yaw[{} -> {}] hull={} speed=x{}",
                    this.m_19879_(), pilot.m_7755_().getString(), this.coreActive,
                    String.format(Locale.ROOT, "%.2f", this.storedEnergy),
                    forward, back, left, right, up, down,
                    formatVector(velocity), formatVector(accepted),
                    formatVector(oldPosition), formatVector(this.m_20182_()),
                    String.format(Locale.ROOT, "%.1f", oldYaw),
                    String.format(Locale.ROOT, "%.1f", motion.yaw()),
                    this.collisionHull.size(),
                    String.format(Locale.ROOT, "%.1f", this.speedMultiplier()));
        }
        float acceptedTurn = Mth.m_14177_(motion.yaw() - oldYaw);
        // Roll leans against the accepted turn at 3x, eased 12% per pass; e.g. a 1.35-degree turn
        // targets -4.05.
        float targetRoll = Math.abs(acceptedTurn) < 0.0001F ? 0.0F : -acceptedTurn * 3.0F;
        this.roll += (targetRoll - this.roll) * 0.12F;

        this.carryDeckEntities(oldPosition, oldYaw, this.m_20182_(), this.m_146908_());

        if (this.f_19797_ % 5 == 0) {
            this.burnEntitiesTouchingVirtualFire();
        }
        // Burning touching entities runs every 5 counts regardless of the rule; spreading and
        // world ignition need it.
        if (this.m_9236_().m_46469_().m_46207_(GameRules.f_46131_)) {
            if (this.f_19797_ % 10 == 0) {
                this.igniteFromNearbyWorldFire();
            }
            if (this.f_19797_ % 35 == 0) {
                this.tickVirtualFire();
            }
        }

        // Debris settles once it wanted to fall but no vertical movement was accepted.
        if (this.detachedDebris && velocity.f_82480_ < -1.0E-4D && Math.abs(accepted.f_82480_) < 1.0E-7D) {
            this.settleDetachedSection();
        }
        // Saved last so the next pass can detect outside position changes.
        this.lastServerTickPosition = this.m_20182_();
    }

    private int calculateMovementMode(Vec3 velocity, boolean forward, boolean back,
            boolean left, boolean right, boolean up) {
        // Climbing outranks everything, then pure reverse. A horizontal speed of 0.025 keeps a
        // coasting ship in a moving mode.
        if (up) {
            return 2;
        }
        if (back && !forward) {
            return 3;
        }
        double horizontal = Math.sqrt(velocity.f_82479_ * velocity.f_82479_
                + velocity.f_82481_ * velocity.f_82481_);
        if (forward || left || right || horizontal >= 0.025D) {
            return switch (this.controlMode) {
                case 0 -> 6;
                case 2 -> 4;
                default -> 1;
            };
        }
        return 0;
    }

    private int calculateAutopilotMovementMode() {
        Vec3 remaining = this.autopilotTargetPosition().m_82546_(this.m_20182_());
        double horizontal = Math.sqrt(remaining.f_82479_ * remaining.f_82479_
                + remaining.f_82481_ * remaining.f_82481_);
        // Only upward avoidance or a climb steeper than 1:2 (vertical over half the horizontal)
        // counts as mode 2; diving does not.
        if (this.autopilotAvoidanceDirection > 0 && horizontal > 0.5D) {
            return 2;
        }
        if (remaining.f_82480_ > 0.5D && remaining.f_82480_ > horizontal * 0.5D) {
            return 2;
        }
        if (remaining.m_82556_() <= 0.05D * 0.05D) {
            return 0;
        }
        return switch (this.controlMode) {
            case 0 -> 6;
            case 2 -> 4;
            default -> 1;
        };
    }

    private AutopilotPlan createAutopilotPlan(Vec3 currentVelocity, float currentYaw) {
        Vec3 remaining = this.autopilotTargetPosition().m_82546_(this.m_20182_());
        if (remaining.m_82556_() <= 0.05D * 0.05D) {
            return new AutopilotPlan(Vec3.f_82478_, currentYaw);
        }

        double horizontalDistance = Math.sqrt(remaining.f_82479_ * remaining.f_82479_
                + remaining.f_82481_ * remaining.f_82481_);
        float desiredYaw = currentYaw;
        double headingAlignment = 1.0D;
        if (horizontalDistance > 1.0E-5D) {
            float targetYaw = this.autopilotYawToward(remaining);
            float yawDifference = Mth.m_14177_(targetYaw - currentYaw);
            float turnRate = switch (this.controlMode) {
                case 0 -> 2.4F;
                case 2 -> 1.2F;
                default -> 1.8F;
            };
            desiredYaw = currentYaw + Mth.m_14036_(yawDifference, -turnRate, turnRate);
            float remainingTurn = Mth.m_14177_(targetYaw - desiredYaw);
            // Speed scales with the cosine of the turn still left, floored at 0, e.g. 60 degrees
            // off gives half speed and over 90 gives none.
            headingAlignment = Math.max(0.0D, Math.cos(Math.toRadians(remainingTurn)));
        }
        boolean avoidingObstacle = this.autopilotAvoidanceDirection != 0 && horizontalDistance > 0.5D;

        double selectedSpeed = this.tier.maximumSpeed()
                * controlSpeedMultiplier(this.controlMode) * this.speedMultiplier();
        // Slows near the target: 2 blocks away caps horizontal speed at 0.36. Avoidance cuts it
        // further to 45%.
        double horizontalSpeed = Math.min(selectedSpeed, horizontalDistance * 0.18D) * headingAlignment;
        if (avoidingObstacle) {
            horizontalSpeed *= 0.45D;
        }
        double horizontalX = horizontalDistance <= 1.0E-5D
                ? 0.0D : remaining.f_82479_ / horizontalDistance * horizontalSpeed;
        double horizontalZ = horizontalDistance <= 1.0E-5D
                ? 0.0D : remaining.f_82481_ / horizontalDistance * horizontalSpeed;

        double verticalLimit = 0.18D * controlVerticalMultiplier(this.controlMode);
        double vertical = avoidingObstacle
                ? this.autopilotAvoidanceDirection * verticalLimit
                : Mth.m_14008_(remaining.f_82480_ * 0.14D, -verticalLimit, verticalLimit);

        Vec3 targetVelocity = new Vec3(horizontalX, vertical, horizontalZ);
        // Autopilot steers at least twice as firmly as manual control, minimum 0.16, and 0.28
        // while avoiding.
        double response = Math.max(0.16D, controlResponse(this.controlMode) * 2.0D);
        if (avoidingObstacle) {
            response = Math.max(response, 0.28D);
        }
        Vec3 steered = currentVelocity.m_165921_(targetVelocity, response);

        // Each axis is clamped so one step cannot overshoot. Vertical is left free during
        // avoidance, since passing the target altitude is the point there.
        return new AutopilotPlan(new Vec3(
                clampAutopilotAxis(steered.f_82479_, remaining.f_82479_),
                avoidingObstacle ? steered.f_82480_
                        : clampAutopilotAxis(steered.f_82480_, remaining.f_82480_),
                clampAutopilotAxis(steered.f_82481_, remaining.f_82481_)), desiredYaw);
    }

    private void updateAutopilotAvoidance(Vec3 requested, Vec3 accepted, float candidateYaw) {
        Vec3 remaining = this.autopilotTargetPosition().m_82546_(this.m_20182_());
        Vec3 horizontalRemaining = new Vec3(remaining.f_82479_, 0.0D, remaining.f_82481_);
        double horizontalDistance = horizontalRemaining.m_82553_();
        // Within 0.5 blocks horizontally only vertical travel remains, so avoidance is dropped.
        if (horizontalDistance <= 0.5D) {
            this.resetAutopilotAvoidance();
            return;
        }

        Vec3 routeDirection = horizontalRemaining.m_82490_(1.0D / horizontalDistance);
        double requestedProgress = Math.max(0.0D, requested.f_82479_ * routeDirection.f_82479_
                + requested.f_82481_ * routeDirection.f_82481_);
        double acceptedProgress = Math.max(0.0D, accepted.f_82479_ * routeDirection.f_82479_
                + accepted.f_82481_ * routeDirection.f_82481_);

        // Progress is the horizontal movement projected onto the route, floored at 0. The route
        // counts as blocked when more than 0.02 was requested but under 35% of it was accepted.
        boolean horizontalBlocked = requestedProgress > 0.02D
                && acceptedProgress < requestedProgress * 0.35D;
        boolean avoidanceVerticalBlocked = this.autopilotAvoidanceDirection != 0
                && requested.f_82480_ * this.autopilotAvoidanceDirection > 0.02D
                && accepted.f_82480_ * this.autopilotAvoidanceDirection
                < Math.abs(requested.f_82480_) * 0.25D;
        if (horizontalBlocked) {
            this.autopilotAvoidanceClearTicks = 0;
            // A direction is picked only when none is set or when the current vertical escape is
            // itself stalled (under 25% of the requested climb or dive).
            if (this.autopilotAvoidanceDirection == 0 || avoidanceVerticalBlocked) {
                this.autopilotAvoidanceDirection = this.chooseAutopilotAvoidanceDirection(
                        routeDirection, candidateYaw, remaining.f_82480_);
            }
            return;
        }

        if (this.autopilotAvoidanceDirection == 0) {
            return;
        }

        // Avoidance ends only after 5 passes in a row with at least 80% of the requested forward
        // progress; any shortfall restarts the count.
        boolean forwardCorridorClear = requestedProgress > 0.02D
                && acceptedProgress >= requestedProgress * 0.80D;
        if (forwardCorridorClear) {
            this.autopilotAvoidanceClearTicks++;
            if (this.autopilotAvoidanceClearTicks >= 5) {
                this.resetAutopilotAvoidance();
            }
        } else {
            this.autopilotAvoidanceClearTicks = 0;
        }
    }

    /**
     * Probes straight up and down in 0.75-block steps out to 12 blocks (16 steps); the 12.000001
     * bound absorbs rounding in the repeated addition. A height counts only if the hull fits there
     * and also 0.75 blocks further along the route. Up is tried before down at each step, and each
     * direction stops at its first blocked height.
     */
    private int chooseAutopilotAvoidanceDirection(Vec3 routeDirection, float candidateYaw,
            double destinationDeltaY) {
        Vec3 forwardProbe = routeDirection.m_82490_(0.75D);
        boolean canProbeUp = true;
        boolean canProbeDown = true;
        double upwardClearance = 0.0D;
        double downwardClearance = 0.0D;

        for (double distance = 0.75D; distance <= 12.000001D; distance += 0.75D) {
            if (canProbeUp) {
                Vec3 upward = new Vec3(0.0D, distance, 0.0D);
                canProbeUp = this.isAutopilotOffsetLegal(upward, candidateYaw);
                if (canProbeUp) {
                    upwardClearance = distance;
                    if (this.isAutopilotOffsetLegal(upward.m_82549_(forwardProbe), candidateYaw)) {
                        return 1;
                    }
                }
            }
            if (canProbeDown) {
                Vec3 downward = new Vec3(0.0D, -distance, 0.0D);
                canProbeDown = this.isAutopilotOffsetLegal(downward, candidateYaw);
                if (canProbeDown) {
                    downwardClearance = distance;
                    if (this.isAutopilotOffsetLegal(downward.m_82549_(forwardProbe), candidateYaw)) {
                        return -1;
                    }
                }
            }
            if (!canProbeUp && !canProbeDown) {
                break;
            }
        }

        // With no forward opening found, the side with more vertical clearance wins. Neither side
        // clear gives 0. On a tie, the ship goes down only when the destination is more than 0.5
        // below, else up.
        if (upwardClearance > downwardClearance + 1.0E-6D) {
            return 1;
        }
        if (downwardClearance > upwardClearance + 1.0E-6D) {
            return -1;
        }
        if (upwardClearance <= 1.0E-6D) {
            return 0;
        }
        return destinationDeltaY < -0.5D ? -1 : 1;
    }

    private boolean isAutopilotOffsetLegal(Vec3 offset, float yaw) {
        AABB bounds = this.transformedCollisionBounds(this.m_20182_().m_82549_(offset), yaw);
        // Offsets that push the hull below m_141937_ or above m_151558_ are rejected before any
        // collision test.
        if (bounds.f_82289_ < this.m_9236_().m_141937_()
                || bounds.f_82292_ > this.m_9236_().m_151558_()) {
            return false;
        }
        return !this.wouldCollide(offset, yaw);
    }

    /**
     * Returns the yaw at which the hull's own forward points at the target, measured against its
     * forward at yaw 0.
     */
    private float autopilotYawToward(Vec3 remaining) {
        Vec3 localForward = this.shipForwardVector(0.0F);
        double destinationAngle = Math.atan2(remaining.f_82481_, remaining.f_82479_);
        double localForwardAngle = Math.atan2(localForward.f_82481_, localForward.f_82479_);
        return Mth.m_14177_((float) Math.toDegrees(destinationAngle - localForwardAngle));
    }

    /**
     * Inside 1e-6 the axis stops. Motion toward the target is capped at the remaining distance,
     * e.g. 0.3 with 0.1 left gives 0.1; motion away is kept.
     */
    private static double clampAutopilotAxis(double motion, double remaining) {
        if (Math.abs(remaining) <= 1.0E-6D) {
            return 0.0D;
        }
        if (Math.signum(motion) == Math.signum(remaining)
                && Math.abs(motion) > Math.abs(remaining)) {
            return remaining;
        }
        return motion;
    }

    /**
     * Centre of the target block horizontally, its bottom face vertically.
     */
    private Vec3 autopilotTargetPosition() {
        return new Vec3(this.autopilotTargetX + 0.5D, this.autopilotTargetY, this.autopilotTargetZ + 0.5D);
    }

    private void clearAutopilot() {
        this.autopilotActive = false;
        this.autopilotBlockedTicks = 0;
        this.resetAutopilotAvoidance();
    }

    private void resetAutopilotAvoidance() {
        this.autopilotAvoidanceDirection = 0;
        this.autopilotAvoidanceClearTicks = 0;
    }

}
