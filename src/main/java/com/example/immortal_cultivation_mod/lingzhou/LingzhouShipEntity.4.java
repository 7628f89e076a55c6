package com.example.immortal_cultivation_mod.lingzhou;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.LingzhouPayloads;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Entity that carries a virtual hull in blockMap and tracks, per entity UUID, deck support and
 * movement carries that the client has not yet acknowledged.
 */
public final class LingzhouShipEntity extends Entity implements Container, MenuProvider {
    /**
     * Keys are ship-local positions. Each block's shape spans x-0.5..x+0.5 and z-0.5..z+0.5, and
     * rises from y. An empty map means nothing collides and every floor query yields NaN.
     */
    private Map<BlockPos, LingzhouShipData.ShipBlock> blockMap = Map.of();
    private final Map<UUID, DeckCarryState> deckCarryStates = new HashMap<>();
    /**
     * One counter is shared by all players. It starts at 1 and wraps from Integer.MAX_VALUE back
     * to 1, so 0 and negative values are never issued.
     */
    private int nextCarrySequence = 1;

    /**
     * The order matters: try a step-up first, then a snap onto a nearby floor, then a swept stop
     * at the hull, and only then a plain push-out. Returns true when the player was placed or
     * moved, and false at once on the guard conditions.
     */
    public boolean resolveExternalPlayerMovement(ServerPlayer player, Vec3 previousWorld) {
        if (this.m_9236_().f_46443_ || player.m_5833_() || player.m_213877_() || player.m_20365_(this)) {
            return false;
        }

        Vec3 before = player.m_20182_();
        Vec3 previousLocal = LingzhouShipData.inverseRotateYaw(previousWorld.m_82546_(this.m_20182_()), this.m_146908_());
        Vec3 local = LingzhouShipData.inverseRotateYaw(player.m_20182_().m_82546_(this.m_20182_()), this.m_146908_());
        boolean steppedOnDeck = false;
        // Only a player who is not rising faster than 0.05 is put on the deck, so a jump that
        // leaves the deck is not pulled back down.
        if (player.m_20184_().f_82480_ <= 0.05D) {
            double stepFloor = findStepUpFloor(player, previousLocal, local);
            if (Double.isFinite(stepFloor)) {
                local = new Vec3(local.f_82479_, stepFloor, local.f_82481_);
                steppedOnDeck = true;
            } else {
                // The snap band runs from 0.18 below to 0.24 above the floor. For a floor at 2.0,
                // feet between 1.82 and 2.24 are placed at 2.0.
                double floor = supportingFloor(local, player.m_20205_());
                if (Double.isFinite(floor)
                        && local.f_82480_ >= floor - 0.18D
                        && local.f_82480_ <= floor + 0.24D) {
                    local = new Vec3(local.f_82479_, floor, local.f_82481_);
                    steppedOnDeck = true;
                }
            }
        }
        if (steppedOnDeck) {
            Vec3 carried = LingzhouShipData.rotateYaw(local, this.m_146908_()).m_82549_(this.m_20182_());
            player.m_6034_(carried.f_82479_, carried.f_82480_, carried.f_82481_);
            Vec3 motion = player.m_20184_();
            player.m_20334_(motion.f_82479_, Math.max(0.0D, motion.f_82480_), motion.f_82481_);
            player.m_6853_(true);
            player.f_19789_ = 0.0F;
            Vec3 beforeDeckCollision = player.m_20182_();
            resolveVirtualCollision(player);
            markDeckSupported(player);
            // If the push-out moved the player by more than 1e-5 (squared 1e-10), the carry the
            // client predicts no longer matches, so a full correction is sent instead.
            if (player.m_20182_().m_82557_(beforeDeckCollision) > 1.0E-10D) {
                syncPlayerCorrection(player);
            } else {
                syncPlayerCarry(player, before, true, false);
            }
            return true;
        }
        if (stopSweptEntityAtHull(player, previousWorld, this.m_20182_(), this.m_146908_(), this.m_20182_(), this.m_146908_())) {
            syncPlayerCorrection(player);
            return true;
        }
        resolveVirtualCollision(player);
        boolean moved = player.m_20182_().m_82557_(before) > 1.0E-10D;
        if (moved) {
            syncPlayerCorrection(player);
        }
        return moved;
    }

    private boolean intersectsVirtualHull(Entity entity, Vec3 localFeet) {
        // The 0.08 minimum half-width keeps a zero-width entity from getting an empty box.
        double halfWidth = Math.max(0.08D, entity.m_20205_() * 0.5D);
        AABB box = new AABB(
                localFeet.f_82479_ - halfWidth, localFeet.f_82480_, localFeet.f_82481_ - halfWidth,
                localFeet.f_82479_ + halfWidth, localFeet.f_82480_ + entity.m_20206_(), localFeet.f_82481_ + halfWidth);
        return intersectsVirtualBox(box);
    }

    private boolean intersectsVirtualBox(AABB box) {
        // The scan is widened by half a block on x/z because blocks are centred, and by one block
        // on y.
        int minX = Mth.m_14107_(box.f_82288_ - 0.5D);
        int maxX = Mth.m_14107_(box.f_82291_ + 0.5D);
        int minY = Mth.m_14107_(box.f_82289_) - 1;
        int maxY = Mth.m_14107_(box.f_82292_) + 1;
        int minZ = Mth.m_14107_(box.f_82290_ - 0.5D);
        int maxZ = Mth.m_14107_(box.f_82293_ + 0.5D);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    LingzhouShipData.ShipBlock shipBlock = blockMap.get(new BlockPos(x, y, z));
                    if (shipBlock == null) {
                        continue;
                    }
                    VoxelShape shape = shipBlock.state().m_60812_(m_9236_(), BlockPos.f_121853_);
                    for (AABB part : shape.m_83299_()) {
                        // Ship blocks are centred on their local x/z coordinates.
                        AABB solid = part.m_82386_(x - 0.5D, y, z - 0.5D);
                        if (box.m_82381_(solid)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private double findStepUpFloor(Entity entity, Vec3 previousLocal, Vec3 targetLocal) {
        // Step height is clamped to 0..1.5. Anything at or below 1e-5 turns stepping off.
        double maxStep = Mth.m_14008_(entity.m_274421_(), 0.0D, 1.5D);
        if (maxStep <= 1.0E-5D) {
            return Double.NaN;
        }
        // Start from the floor under the previous position. If there is none, use the floor under
        // the target instead.
        double startFloor = stepStartingFloor(previousLocal, entity.m_20205_());
        Vec3 startLocal = previousLocal;
        if (!Double.isFinite(startFloor)) {
            startFloor = stepStartingFloor(targetLocal, entity.m_20205_());
            startLocal = targetLocal;
        }
        if (!Double.isFinite(startFloor)) {
            return Double.NaN;
        }

        double horizontalDistance = Math.sqrt(Mth.m_144952_(targetLocal.f_82479_ - startLocal.f_82479_)
                + Mth.m_144952_(targetLocal.f_82481_ - startLocal.f_82481_));
        // Samples are taken every 0.08 along the horizontal path. A distance of 0.3 gives
        // ceil(3.75) = 4 samples, and zero distance still gives 1.
        int samples = Math.max(1, (int) Math.ceil(horizontalDistance / 0.08D));
        double floor = startFloor;
        boolean stepped = false;
        for (int sample = 1; sample <= samples; sample++) {
            double fraction = sample / (double) samples;
            double sampleX = Mth.m_14139_(fraction, startLocal.f_82479_, targetLocal.f_82479_);
            double sampleZ = Mth.m_14139_(fraction, startLocal.f_82481_, targetLocal.f_82481_);
            AABB sampleBox = localEntityBox(entity, sampleX, floor, sampleZ);
            // The 0.0001 horizontal inflation counts a box that only touches a wall face as
            // blocked.
            if (!intersectsVirtualBox(sampleBox.m_82377_(0.0001D, 0.0D, 0.0001D))) {
                continue;
            }
            double steppedFloor = reachableStepTop(entity, sampleBox, floor, maxStep);
            if (!Double.isFinite(steppedFloor)) {
                // One blocked sample with no reachable top cancels the whole step. There is no
                // partial climb.
                return Double.NaN;
            }
            floor = steppedFloor;
            stepped = true;
        }
        if (!stepped) {
            return Double.NaN;
        }
        double finalFloor = supportingFloor(new Vec3(targetLocal.f_82479_, floor, targetLocal.f_82481_), entity.m_20205_());
        // The climbed floor is kept only if the support under the target lies within 0.12 of it.
        return Double.isFinite(finalFloor) && Math.abs(finalFloor - floor) <= 0.12D
                ? floor : Double.NaN;
    }

    private double stepStartingFloor(Vec3 localFeet, float width) {
        double floor = supportingFloor(localFeet, width);
        return Double.isFinite(floor)
                && localFeet.f_82480_ >= floor - 0.18D
                && localFeet.f_82480_ <= floor + 0.24D ? floor : Double.NaN;
    }

    private double reachableStepTop(Entity entity, AABB sampleBox, double currentFloor, double maxStep) {
        List<Double> tops = new ArrayList<>();
        int minX = Mth.m_14107_(sampleBox.f_82288_ - 0.5D);
        int maxX = Mth.m_14107_(sampleBox.f_82291_ + 0.5D);
        int minY = Mth.m_14107_(sampleBox.f_82289_) - 1;
        // The upper bound comes from currentFloor + maxStep, not from the box top, so higher tops
        // are never collected.
        int maxY = Mth.m_14107_(currentFloor + maxStep) + 1;
        int minZ = Mth.m_14107_(sampleBox.f_82290_ - 0.5D);
        int maxZ = Mth.m_14107_(sampleBox.f_82293_ + 0.5D);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    LingzhouShipData.ShipBlock shipBlock = blockMap.get(new BlockPos(x, y, z));
                    if (shipBlock == null) {
                        continue;
                    }
                    VoxelShape shape = shipBlock.state().m_60812_(m_9236_(), BlockPos.f_121853_);
                    for (AABB part : shape.m_83299_()) {
                        AABB solid = part.m_82386_(x - 0.5D, y, z - 0.5D);
                        if (!sampleBox.m_82377_(0.0001D, 0.0D, 0.0001D).m_82381_(solid)) {
                            continue;
                        }
                        double rise = solid.f_82292_ - currentFloor;
                        // Accept tops strictly above the current floor and at most maxStep above
                        // it, dropping near-duplicates within 1e-5. With floor 1.0 and maxStep
                        // 0.6, a top at 1.5 is kept and one at 1.7 is not.
                        if (rise > 1.0E-5D && rise <= maxStep + 1.0E-5D
                                && tops.stream().noneMatch(existing -> Math.abs(existing - solid.f_82292_) < 1.0E-5D)) {
                            tops.add(solid.f_82292_);
                        }
                    }
                }
            }
        }
        // Lowest reachable top whose raised box is clear wins.
        tops.sort(Double::compareTo);
        for (double top : tops) {
            // The extra 1e-5 puts the raised box just above the top, so the step it lands on does
            // not count as an overlap.
            AABB raised = sampleBox.m_82386_(0.0D, top - currentFloor + 1.0E-5D, 0.0D);
            if (!intersectsVirtualBox(raised)) {
                return top;
            }
        }
        return Double.NaN;
    }

    /**
     * Feet sit at the box bottom, centred on x/z, with the same 0.08 minimum half-width as
     * intersectsVirtualHull.
     */
    private static AABB localEntityBox(Entity entity, double x, double feetY, double z) {
        double halfWidth = Math.max(0.08D, entity.m_20205_() * 0.5D);
        return new AABB(x - halfWidth, feetY, z - halfWidth, x + halfWidth, feetY + entity.m_20206_(), z + halfWidth);
    }

    private void markDeckSupported(Entity entity) {
        DeckCarryState state = deckCarryStates.computeIfAbsent(entity.m_20148_(), ignored -> new DeckCarryState());
        state.lastSupportedTick = f_19797_;
        state.lastTouchedTick = f_19797_;
    }

    private void releaseDeckSupport(Entity entity) {
        DeckCarryState state = deckCarryStates.get(entity.m_20148_());
        if (state == null) {
            return;
        }
        // Integer.MIN_VALUE is the "not supported" sentinel that wasDeckSupportedRecently checks
        // for.
        state.lastSupportedTick = Integer.MIN_VALUE;
        state.lastTouchedTick = f_19797_;
    }

    private void touchDeckCarryState(Entity entity) {
        DeckCarryState state = deckCarryStates.get(entity.m_20148_());
        if (state != null) {
            state.lastTouchedTick = f_19797_;
        }
    }

    /**
     * The grace window is inclusive and ignores ticks after the current one. If support was at
     * tick 100 with grace 2, this holds through tick 102.
     */
    private boolean wasDeckSupportedRecently(DeckCarryState state, int graceTicks) {
        return state != null
                && state.lastSupportedTick != Integer.MIN_VALUE
                && f_19797_ >= state.lastSupportedTick
                && f_19797_ - state.lastSupportedTick <= graceTicks;
    }

    private void syncPlayerCarry(Entity entity, Vec3 before, boolean deckSupported, boolean inheritEscapeMotion) {
        if (!(entity instanceof ServerPlayer serverPlayer)) {
            return;
        }
        Vec3 displacement = entity.m_20182_().m_82546_(before);
        // Nothing is sent for an unsupported, non-escaping move of under 1e-5.
        if (!deckSupported && !inheritEscapeMotion && displacement.m_82556_() <= 1.0E-10D) {
            return;
        }
        DeckCarryState state = deckCarryStates.computeIfAbsent(entity.m_20148_(), ignored -> new DeckCarryState());
        // Too many unacknowledged carries: fall back to a full position correction.
        if (state.pendingCarries.size() >= 40) {
            syncPlayerCorrection(entity);
            return;
        }
        int sequence = nextCarrySequence;
        nextCarrySequence = nextCarrySequence == Integer.MAX_VALUE ? 1 : nextCarrySequence + 1;
        // When on the deck, the stored vertical part is 0 and the packet carries the absolute
        // height instead, so unacknowledgedCarry then sums only horizontal movement.
        Vec3 carriedDisplacement = new Vec3(
                displacement.f_82479_,
                deckSupported ? 0.0D : displacement.f_82480_,
                displacement.f_82481_);
        state.pendingCarries.addLast(new PendingCarry(sequence, carriedDisplacement));
        state.lastTouchedTick = f_19797_;
        if (serverPlayer.f_8906_ instanceof LingzhouPlayerConnectionBridge bridge) {
            // The movement baseline is shifted by the full displacement, vertical part included.
            bridge.immortalCultivation$translateLingzhouMovementBaseline(displacement);
        }
        // The meaning of actualY changes with deckSupported: it is an absolute height when true
        // and a vertical delta when false.
        double actualY = deckSupported ? entity.m_20186_() : displacement.f_82480_;
        PacketDistributor.sendToPlayer(serverPlayer, new LingzhouPayloads.ClientboundShipCarry(
                m_19879_(), sequence, displacement.f_82479_, actualY, displacement.f_82481_, deckSupported, inheritEscapeMotion));
    }

    private void syncPlayerCorrection(Entity entity) {
        if (!(entity instanceof ServerPlayer serverPlayer)) {
            return;
        }
        DeckCarryState state = deckCarryStates.computeIfAbsent(entity.m_20148_(), ignored -> new DeckCarryState());
        // An absolute teleport supersedes every carry still pending, so they are dropped.
        state.pendingCarries.clear();
        state.lastTouchedTick = f_19797_;
        serverPlayer.f_8906_.m_9953_();
        serverPlayer.f_8906_.m_9774_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(),
                serverPlayer.m_146908_(), serverPlayer.m_146909_());
    }

    public void acknowledgePlayerCarry(ServerPlayer player, int sequence) {
        DeckCarryState state = deckCarryStates.get(player.m_20148_());
        if (state == null) {
            return;
        }
        // One acknowledgement removes every pending carry with a sequence at or below it.
        while (!state.pendingCarries.isEmpty() && state.pendingCarries.peekFirst().sequence() <= sequence) {
            GameApi.removeFirst(state.pendingCarries);
        }
        state.lastTouchedTick = f_19797_;
    }

    /**
     * Sum of all pending displacements. Returns the zero vector for an unknown player or an empty
     * queue.
     */
    public Vec3 unacknowledgedCarry(ServerPlayer player) {
        DeckCarryState state = deckCarryStates.get(player.m_20148_());
        if (state == null || state.pendingCarries.isEmpty()) {
            return Vec3.f_82478_;
        }
        Vec3 remaining = Vec3.f_82478_;
        for (PendingCarry carry : state.pendingCarries) {
            remaining = remaining.m_82549_(carry.displacement());
        }
        state.lastTouchedTick = f_19797_;
        return remaining;
    }

    private void resolveVirtualCollision(Entity entity) {
        Vec3 localFeet = LingzhouShipData.inverseRotateYaw(entity.m_20182_().m_82546_(this.m_20182_()), this.m_146908_());
        double halfWidth = Math.max(0.08D, entity.m_20205_() * 0.5D);
        AABB box = new AABB(localFeet.f_82479_ - halfWidth, localFeet.f_82480_, localFeet.f_82481_ - halfWidth,
                localFeet.f_82479_ + halfWidth, localFeet.f_82480_ + entity.m_20206_(), localFeet.f_82481_ + halfWidth);
        boolean groundedByVirtualFloor = false;
        // Push the box out along the smallest separation, a few times at most.
        for (int iteration = 0; iteration < 6; iteration++) {
            Vec3 bestCorrection = null;
            double bestPenetration = Double.POSITIVE_INFINITY;
            int minX = Mth.m_14107_(box.f_82288_ - 0.5D);
            int maxX = Mth.m_14107_(box.f_82291_ + 0.5D);
            int minY = Mth.m_14107_(box.f_82289_) - 1;
            int maxY = Mth.m_14107_(box.f_82292_) + 1;
            int minZ = Mth.m_14107_(box.f_82290_ - 0.5D);
            int maxZ = Mth.m_14107_(box.f_82293_ + 0.5D);
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        LingzhouShipData.ShipBlock shipBlock = blockMap.get(new BlockPos(x, y, z));
                        if (shipBlock == null) {
                            continue;
                        }
                        VoxelShape shape = shipBlock.state().m_60812_(m_9236_(), BlockPos.f_121853_);
                        for (AABB part : shape.m_83299_()) {
                            AABB solid = part.m_82386_(x - 0.5D, y, z - 0.5D);
                            if (!box.m_82381_(solid)) {
                                continue;
                            }
                            // Zero vertical motion counts as falling, so a resting entity can be
                            // lifted onto a block.
                            Vec3 correction = separation(box, solid, entity.m_20184_().f_82480_ <= 0.0D);
                            double penetration = correction.m_82556_();
                            if (penetration < bestPenetration) {
                                bestPenetration = penetration;
                                bestCorrection = correction;
                            }
                        }
                    }
                }
            }
            if (bestCorrection == null) {
                break;
            }
            box = box.m_82383_(bestCorrection);
            localFeet = localFeet.m_82549_(bestCorrection);
            // Any upward correction means the entity was set onto something, so it is treated as
            // grounded.
            if (bestCorrection.f_82480_ > 0.0D) {
                groundedByVirtualFloor = true;
            }
        }
        Vec3 correctedWorld = LingzhouShipData.rotateYaw(localFeet, this.m_146908_()).m_82549_(this.m_20182_());
        // The position is written only for a change above 1e-4 (squared 1e-8).
        if (correctedWorld.m_82557_(entity.m_20182_()) > 1.0E-8D) {
            entity.m_6034_(correctedWorld.f_82479_, correctedWorld.f_82480_, correctedWorld.f_82481_);
        }
        if (groundedByVirtualFloor) {
            Vec3 motion = entity.m_20184_();
            entity.m_20334_(motion.f_82479_, Math.max(0.0D, motion.f_82480_), motion.f_82481_);
            entity.f_19789_ = 0.0F;
            entity.m_6853_(true);
        }
    }

    /**
     * Each of the six values is the signed move that clears one face. The smallest magnitude wins,
     * padded by 1e-5 so the boxes stop touching. Feet at 1.9 under a top of 2.0 give up = 0.1 and
     * a lift of 0.10001.
     */
    private static Vec3 separation(AABB entity, AABB solid, boolean falling) {
        double left = solid.f_82288_ - entity.f_82291_;
        double right = solid.f_82291_ - entity.f_82288_;
        double down = solid.f_82289_ - entity.f_82292_;
        double up = solid.f_82292_ - entity.f_82289_;
        double north = solid.f_82290_ - entity.f_82293_;
        double south = solid.f_82293_ - entity.f_82290_;

        // A falling entity whose feet are near or above the block's top is lifted onto it
        // rather than pushed sideways.
        if (falling && entity.f_82289_ >= solid.f_82292_ - 0.45D
                && up <= 0.65D) {
            return new Vec3(0.0D, up + 1.0E-5D, 0.0D);
        }

        Vec3 best = new Vec3(left - 1.0E-5D, 0.0D, 0.0D);
        double bestMagnitude = Math.abs(left);
        if (Math.abs(right) < bestMagnitude) {
            best = new Vec3(right + 1.0E-5D, 0.0D, 0.0D);
            bestMagnitude = Math.abs(right);
        }
        if (Math.abs(down) < bestMagnitude) {
            best = new Vec3(0.0D, down - 1.0E-5D, 0.0D);
            bestMagnitude = Math.abs(down);
        }
        if (Math.abs(up) < bestMagnitude) {
            best = new Vec3(0.0D, up + 1.0E-5D, 0.0D);
            bestMagnitude = Math.abs(up);
        }
        if (Math.abs(north) < bestMagnitude) {
            best = new Vec3(0.0D, 0.0D, north - 1.0E-5D);
            bestMagnitude = Math.abs(north);
        }
        if (Math.abs(south) < bestMagnitude) {
            best = new Vec3(0.0D, 0.0D, south + 1.0E-5D);
        }
        return best;
    }

    /**
     * Probes a 3x3 grid inset 0.025 from the box edge, with a minimum half-span of 0.04, and keeps
     * the highest floor. Returns NaN when no probe finds one.
     */
    private double supportingFloor(Vec3 localFeet, float width) {
        double half = Math.max(0.04D, width * 0.5D - 0.025D);
        double[] offsets = {-half, 0.0D, half};
        double best = Double.NEGATIVE_INFINITY;
        for (double dx : offsets) {
            for (double dz : offsets) {
                best = Math.max(best, supportingFloorAt(localFeet.f_82479_ + dx, localFeet.f_82480_, localFeet.f_82481_ + dz));
            }
        }
        return Double.isFinite(best) ? best : Double.NaN;
    }

    /**
     * Same 3x3 grid, limited to floors at most maxDrop below the feet.
     */
    private double supportingFloorBelow(Vec3 localFeet, float width, double maxDrop) {
        double half = Math.max(0.04D, width * 0.5D - 0.025D);
        double[] offsets = {-half, 0.0D, half};
        double best = Double.NEGATIVE_INFINITY;
        for (double dx : offsets) {
            for (double dz : offsets) {
                best = Math.max(best, supportingFloorBelowAt(localFeet.f_82479_ + dx, localFeet.f_82480_, localFeet.f_82481_ + dz, maxDrop));
            }
        }
        return Double.isFinite(best) ? best : Double.NaN;
    }

    /**
     * Scans one column downward, from 0.15 above the feet to below feetY - maxDrop. A top counts
     * if it lies between 0.08 above the feet and maxDrop below them, and the probe point falls
     * inside the part's x/z extent within 1e-6. Returns negative infinity when nothing qualifies.
     */
    private double supportingFloorBelowAt(double localX, double feetY, double localZ, double maxDrop) {
        int x = Mth.m_14107_(localX + 0.5D);
        int z = Mth.m_14107_(localZ + 0.5D);
        int startY = Mth.m_14107_(feetY + 0.15D);
        int minY = Mth.m_14107_(feetY - maxDrop) - 1;
        double best = Double.NEGATIVE_INFINITY;
        for (int y = startY; y >= minY; y--) {
            LingzhouShipData.ShipBlock shipBlock = blockMap.get(new BlockPos(x, y, z));
            if (shipBlock == null) {
                continue;
            }
            VoxelShape shape = shipBlock.state().m_60812_(m_9236_(), BlockPos.f_121853_);
            if (shape.m_83281_()) {
                continue;
            }
            for (AABB part : shape.m_83299_()) {
                AABB solid = part.m_82386_(x - 0.5D, y, z - 0.5D);
                if (localX < solid.f_82288_ - 1.0E-6D || localX > solid.f_82291_ + 1.0E-6D
                        || localZ < solid.f_82290_ - 1.0E-6D || localZ > solid.f_82293_ + 1.0E-6D) {
                    continue;
                }
                double top = solid.f_82292_;
                double distance = feetY - top;
                if (distance >= -0.08D && distance <= maxDrop + 1.0E-6D) {
                    best = Math.max(best, top);
                }
            }
        }
        return best;
    }

    private record PendingCarry(int sequence, Vec3 displacement) {
    }

    /**
     * Per-entity state. pendingCarries is held in issue order, and lastSupportedTick stays
     * Integer.MIN_VALUE until the entity is first supported.
     */
    private static final class DeckCarryState {
        private final ArrayDeque<PendingCarry> pendingCarries = new ArrayDeque<>();
        private int lastSupportedTick = Integer.MIN_VALUE;
        private int lastTouchedTick;
    }
}
