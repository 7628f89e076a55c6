/*
 * Routes client key, scroll and tick input to ships whose blocks exist only virtually, sending the
 * results to the server as packets. A ray from the player is traced against each nearby ship; a
 * virtual hit closer than the vanilla hit takes over the use and attack keys. Holding attack on a
 * virtual block drives locally predicted mining. Using a helm starts a pilot request that lasts 60
 * ticks until handlePilotState confirms or rejects it; each client tick, resolveControlledShip
 * then reconciles that shared static state, sends pilot key states, and switches the camera on
 * entering and leaving the helm. register may be called repeatedly but adds its listeners only
 * once.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipData;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipEntity;
import com.example.immortal_cultivation_mod.network.LingzhouPayloads;
import com.mojang.logging.LogUtils;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.slf4j.Logger;

/**
 * Client gameplay bridge for virtual Ship Core interaction and helm piloting.
 */
public final class LingzhouClientEvents {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Guard that makes register idempotent, so the listeners are never added twice.
     */
    private static boolean registered;
    /**
     * Piloting result from the previous tick, compared with the current one to detect entering and
     * leaving the helm.
     */
    private static boolean piloting;
    /**
     * Camera type saved when entering the helm; null means there is nothing to restore.
     */
    private static CameraType previousCamera;

    /** Ship we requested the helm of or are still riding. */
    private static int serverPilotShipId = -1;
    /** Ship whose helm request the server rejected. */
    private static int rejectedPilotShipId = -1;
    /**
     * True once the server acknowledged the request or the ship is ridden; false while a request
     * is only pending.
     */
    private static boolean serverPilotConfirmed;
    /**
     * Countdown, started at 60 on a helm use, during which an unconfirmed request still counts as
     * control.
     */
    private static int pendingPilotTicks;
    /**
     * Consecutive ticks a confirmed ship could not be found client-side; past 100 the helm is
     * dropped.
     */
    private static int missingConfirmedShipTicks;

    /** Current virtual locally predicted mining target. */
    private static int miningShipId = -1;
    /**
     * Ship-local position of the block being mined; null when not mining.
     */
    private static BlockPos miningBlock;
    private static int miningTicks;
    /**
     * Crack stage 0 to 9 reported through breakingStage, or -1 when not mining.
     */
    private static int miningStage = -1;
    /**
     * Short grace period during which the player is held on a ship floor
     * after remote block interaction.
     */
    private static int supportedTicks;
    /**
     * Y the player is pinned to while supportedTicks is positive.
     */
    private static double supportedFloorY;
    /**
     * Keeps the fractional scroll remainder across events so that small deltas add up to whole
     * steps.
     */
    private static double speedScrollAccumulator;
    /**
     * Example: 20 whole steps are sent as three packets of 8, 8 and 4.
     */
    private static final int SPEED_STEPS_PER_PACKET = 8;
    private static final int MAX_SPEED_STEPS_PER_EVENT = 64;

    private LingzhouClientEvents() {}

    public static void register() {
        if (registered) return;
        registered = true;
        MinecraftForge.EVENT_BUS.addListener(LingzhouClientEvents::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(LingzhouClientEvents::onInteractionKey);
        MinecraftForge.EVENT_BUS.addListener(LingzhouClientEvents::onMouseScrolling);
        LOGGER.debug("[LingzhouDebug] client input bridge registered");
    }

    /**
     * Turns scroll into speed-step packets while a helm is controlled; otherwise the remainder is
     * reset. Example: two deltas of 0.5 give whole 0 and then whole 1, so one step is sent. A
     * delta of -1.5 truncates to -1 and leaves -0.5 behind. A whole of 100 is clamped to 64, and
     * the extra 36 steps are dropped because the full amount was already subtracted.
     */
    private static void onMouseScrolling(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LingzhouShipEntity ship = helmControlledShip(minecraft);
        double rawDelta = event.getScrollDelta();
        if (ship == null || minecraft.m_91403_() == null || minecraft.f_91080_ != null
                || rawDelta == 0.0) {
            speedScrollAccumulator = 0.0;
            return;
        }
        // Cancelling keeps the default scroll handling from also acting on this delta.
        event.setCanceled(true);
        speedScrollAccumulator += rawDelta;
        int whole = (int) speedScrollAccumulator;
        if (whole == 0) return;
        speedScrollAccumulator -= whole;
        int remaining = Mth.m_14045_(whole, -MAX_SPEED_STEPS_PER_EVENT, MAX_SPEED_STEPS_PER_EVENT);
        while (remaining != 0) {
            // Split the clamped step count into packets of at most
            // SPEED_STEPS_PER_PACKET steps each.
            int steps = Mth.m_14045_(remaining, -SPEED_STEPS_PER_PACKET, SPEED_STEPS_PER_PACKET);
            PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundAdjustShipSpeed(ship.m_19879_(), steps));
            remaining -= steps;
        }
    }

    /**
     * Read-only counterpart of resolveControlledShip that changes no state. A ridden ship wins
     * unless it was rejected. Otherwise the requested id counts only when it is confirmed or still
     * pending, and only if that entity exists in the client level.
     */
    private static LingzhouShipEntity helmControlledShip(Minecraft minecraft) {
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return null;
        // Riding the ship entity counts as acknowledgement unless that ship
        // rejected the request.
        if (minecraft.f_91074_.m_20202_() instanceof LingzhouShipEntity mounted
                && mounted.m_19879_() != rejectedPilotShipId) {
            return mounted;
        }
        if (serverPilotShipId < 0 || (!serverPilotConfirmed && pendingPilotTicks <= 0)) {
            return null;
        }
        return minecraft.f_91073_.m_6815_(serverPilotShipId) instanceof LingzhouShipEntity acknowledged
                ? acknowledged : null;
    }

    /**
     * Query for other client code; it uses the non-mutating check, so calling it never advances
     * countdowns.
     */
    public static boolean isUsingHelm() { return helmControlledShip(Minecraft.m_91087_()) != null; }

    /**
     * Applies the server's handshake reply. Example: with a pending request for ship 7, a
     * rejection for ship 3 is ignored. A rejection for ship 7 clears the request and records 7 as
     * rejected, so riding ship 7 is not treated as control. A negative id also clears the request.
     */
    public static void handlePilotState(int shipId, boolean active) {
        if (active) {
            serverPilotShipId = shipId;
            rejectedPilotShipId = -1;
            serverPilotConfirmed = true;
            pendingPilotTicks = 0;
            missingConfirmedShipTicks = 0;
        } else if (shipId >= 0 && serverPilotShipId != shipId) {
            // A rejection for a different ship must not clear the current
            // pilot request.
        } else {
            rejectedPilotShipId = shipId;
            serverPilotShipId = -1;
            serverPilotConfirmed = false;
            pendingPilotTicks = 0;
            missingConfirmedShipTicks = 0;
        }
        LOGGER.info("[LingzhouDebug] client pilot handshake ship={} active={}", shipId, active);
    }

    /**
     * Runs once per hand for each key press; a null target leaves the key entirely to vanilla.
     */
    private static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem() && !event.isAttack()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.m_91403_() == null
                || minecraft.f_91080_ != null) return;
        VirtualTarget target = findVirtualTarget(minecraft);
        if (target == null) return;
        // Consume the Forge event so vanilla does not act on the world terrain
        // behind the virtual ship. Using an item with an empty main hand and a
        // filled off-hand acts with the off-hand; everything else uses the
        // main hand.
        InteractionHand actingHand = event.isUseItem()
                && minecraft.f_91074_.m_21205_().m_41619_()
                && !minecraft.f_91074_.m_21206_().m_41619_()
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        // Both hands' events are cancelled, so only this handler decides the swing and the packet.
        event.setCanceled(true);
        // Cancelling the main-hand event ends vanilla's hand loop, so that event handles the
        // acting hand, and only the acting hand swings.
        event.setSwingHand(event.getHand() == actingHand);
        // On the non-acting hand's event the acting hand is swung explicitly, because that event
        // does not swing itself.
        if (event.getHand() != actingHand) minecraft.f_91074_.m_6674_(actingHand);
        ThoughtInputGuard.handled(event);
        // Only the main-hand event sends an interaction packet, so one key press yields at most
        // one packet.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (event.isAttack()) {
            // Continuous mining is handled by onClientTick from the held
            // attack key state.
            return;
        }
        if (event.isUseItem()) {
            // A use on a helm block records a pending pilot request before the interaction packet
            // goes out, so the helm counts as controlled immediately.
            if (target.ship().blockAt(target.hit().localPos()) != null
                    && target.ship().blockAt(target.hit().localPos()).state()
                        .m_60713_(ModBlocks.LINGZHOU_HELM.get())) {
                serverPilotShipId = target.ship().m_19879_();
                serverPilotConfirmed = false;
                // Treat the helm as controlled for a limited time while the
                // server has not confirmed the request.
                pendingPilotTicks = 60;
                missingConfirmedShipTicks = 0;
                LOGGER.info("[LingzhouDebug] client requested helm ship={}", serverPilotShipId);
            }
            // The hand travels as its enum ordinal, 0 for the main hand and 1 for the off hand.
            PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundShipInteraction(
                    target.ship().m_19879_(), false, actingHand.ordinal()));
            return;
        }
    }

    /**
     * Runs only at the end phase. resolveControlledShip runs first because it updates the pilot
     * state; floor support and mining then stand down while piloting.
     */
    private static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        LingzhouShipEntity controlledShip = resolveControlledShip(minecraft);
        boolean nowPiloting = controlledShip != null;
        tickSupportedPlayer(minecraft, nowPiloting);
        tickVirtualMining(minecraft, nowPiloting);
        if (nowPiloting) {
            if (!piloting) {
                // The camera is saved only on the tick piloting starts, so a later change made at
                // the helm is not saved over it.
                previousCamera = minecraft.f_91066_.m_92176_();
                // Switch to third-person while at the helm.
                minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            }
            // Sneak descends; sneak together with sprint leaves the helm.
            boolean descending = minecraft.f_91066_.f_92090_.m_90857_();
            boolean leavingHelm = descending
                    && minecraft.f_91066_.f_92091_.m_90857_();
            // Logs the key states once every 20 ticks of the player's tick count.
            if (minecraft.f_91074_.f_19797_ % 20 == 0) {
                LOGGER.debug(
                        "[LingzhouDebug] client input ship={} vehicle={} confirmed={} F={} B={} L={} R={} U={} D={}",
                        controlledShip.m_19879_(),
                        minecraft.f_91074_.m_20202_() == controlledShip,
                        serverPilotConfirmed,
                        minecraft.f_91066_.f_92085_.m_90857_(),
                        minecraft.f_91066_.f_92087_.m_90857_(),
                        minecraft.f_91066_.f_92086_.m_90857_(),
                        minecraft.f_91066_.f_92088_.m_90857_(),
                        minecraft.f_91066_.f_92089_.m_90857_(),
                        descending && !leavingHelm
                );
            }
            // Held key states are sent every tick.
            PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundPilotInput(
                    controlledShip.m_19879_(),
                    minecraft.f_91066_.f_92085_.m_90857_(),
                    minecraft.f_91066_.f_92087_.m_90857_(),
                    minecraft.f_91066_.f_92086_.m_90857_(),
                    minecraft.f_91066_.f_92088_.m_90857_(),
                    minecraft.f_91066_.f_92089_.m_90857_(),
                    descending && !leavingHelm,
                    leavingHelm
            ));
        } else if (piloting && previousCamera != null) {
            // Restores the saved camera once, on the tick piloting ends.
            minecraft.f_91066_.m_92157_(previousCamera);
            previousCamera = null;
        }
        piloting = nowPiloting;
    }

    /**
     * Mutating counterpart of helmControlledShip, called once per tick. Without a player or level,
     * all pilot state is wiped, so a later world starts with no request.
     */
    private static LingzhouShipEntity resolveControlledShip(Minecraft minecraft) {
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            serverPilotShipId = -1;
            rejectedPilotShipId = -1;
            serverPilotConfirmed = false;
            pendingPilotTicks = 0;
            missingConfirmedShipTicks = 0;
            return null;
        }
        // Riding a ship that was not rejected confirms control at once, whatever the handshake
        // said.
        if (minecraft.f_91074_.m_20202_() instanceof LingzhouShipEntity mounted) {
            if (mounted.m_19879_() == rejectedPilotShipId) return null;
            serverPilotShipId = mounted.m_19879_();
            serverPilotConfirmed = true;
            pendingPilotTicks = 0;
            missingConfirmedShipTicks = 0;
            return mounted;
        }
        // Do not let a stale previous-ship rejection swallow a newer helm
        // interaction.
        rejectedPilotShipId = -1;
        // A requested ship that is present in the level is returned; an unconfirmed request still
        // counts down here.
        if (serverPilotShipId >= 0
                && minecraft.f_91073_.m_6815_(serverPilotShipId) instanceof LingzhouShipEntity acknowledged) {
            missingConfirmedShipTicks = 0;
            if (!serverPilotConfirmed && pendingPilotTicks > 0) pendingPilotTicks--;
            return acknowledged;
        }
        // The ship entity is not present on the client.
        if (!serverPilotConfirmed) {
            if (pendingPilotTicks > 0) pendingPilotTicks--;
            if (pendingPilotTicks <= 0) serverPilotShipId = -1;
        } else if (++missingConfirmedShipTicks > 100) {
            // Give up on a confirmed ship that stays missing client-side for
            // more than 100 ticks.
            LOGGER.warn("[LingzhouDebug] acknowledged ship {} missing client-side; clearing helm", serverPilotShipId);
            serverPilotShipId = -1;
            serverPilotConfirmed = false;
            missingConfirmedShipTicks = 0;
        }
        return null;
    }

    /**
     * Pins the player to floorY for the next 4 ticks after a remote block interaction.
     */
    public static void stabilizeSupportedPlayer(double floorY) {
        supportedFloorY = floorY;
        supportedTicks = 4;
    }

    /**
     * The grace period still drains by one each tick while piloting or without a player, never
     * going below 0.
     */
    private static void tickSupportedPlayer(Minecraft minecraft, boolean piloting) {
        if (supportedTicks <= 0 || minecraft.f_91074_ == null || piloting) {
            supportedTicks = Math.max(0, supportedTicks - 1);
            return;
        }
        // Example: if the queried value is 0.6, the limit is max(1.25, 0.95) = 1.25.
        double correctionLimit = Math.max(1.25, minecraft.f_91074_.m_274421_() + 0.35);
        // Pressing the up key, rising faster than 0.03, or drifting beyond the limit ends the
        // grace at once.
        if (minecraft.f_91066_.f_92089_.m_90857_()
                || minecraft.f_91074_.m_20184_().f_82480_ > 0.03
                || Math.abs(minecraft.f_91074_.m_20186_() - supportedFloorY) > correctionLimit) {
            supportedTicks = 0;
            return;
        }
        // The position is set only when it is off by more than 1e-5, which avoids redundant
        // position updates.
        if (Math.abs(minecraft.f_91074_.m_20186_() - supportedFloorY) > 1.0E-5) {
            minecraft.f_91074_.m_6034_(
                    minecraft.f_91074_.m_20185_(), supportedFloorY, minecraft.f_91074_.m_20189_());
        }
        Vec3 velocity = minecraft.f_91074_.m_20184_();
        // Only vertical motion is cancelled, so the player can still walk along the floor.
        minecraft.f_91074_.m_20334_(velocity.f_82479_, 0.0, velocity.f_82481_);
        minecraft.f_91074_.m_6853_(true);
        minecraft.f_91074_.f_19789_ = 0.0F;
        supportedTicks--;
    }

    /**
     * Predicts mining while the attack key is held. Every invalid case goes through stopMining, so
     * the server receives a stop packet for the old block.
     */
    private static void tickVirtualMining(Minecraft minecraft, boolean piloting) {
        if (piloting || minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || minecraft.m_91403_() == null || minecraft.f_91080_ != null
                || !minecraft.f_91066_.f_92096_.m_90857_()) {
            stopMining();
            return;
        }
        VirtualTarget target = findVirtualTarget(minecraft);
        // Non-virtual mining stays inside vanilla's normal client/server path.
        if (target == null || !target.ship().canMineVirtual(target.hit().localPos())) {
            stopMining();
            return;
        }
        BlockPos local = target.hit().localPos();
        // A new ship or block stops the old target first, sending its stop packet, and then
        // restarts the tick count.
        if (miningShipId != target.ship().m_19879_() || miningBlock == null
                || !miningBlock.equals(local)) {
            stopMining();
            miningShipId = target.ship().m_19879_();
            miningBlock = local.m_7949_();
            miningTicks = 0;
        }
        LingzhouShipEntity.RayHit hit = target.hit();
        LingzhouShipData.ShipBlock blockEntry = target.ship().blockAt(local);
        if (blockEntry == null) { stopMining(); return; }
        BlockState state = blockEntry.state();
        BlockPos effectPos = BlockPos.m_274446_(hit.location());
        miningTicks++;
        float speed = state.m_60625_(minecraft.f_91074_, minecraft.f_91073_, effectPos);
        // When the f_35937_ ability flag is set, progress is full at once.
        float progress = minecraft.f_91074_.m_150110_().f_35937_ ? 1.0F : speed * miningTicks;
        // Example: speed 0.05 at tick 10 gives progress 0.5, so stage floor(4.5) = 4. At tick 25,
        // progress 1.25 is capped at 1, giving stage 9. A speed of 0 or less stays at stage 0.
        miningStage = speed <= 0.0F ? 0
                : Mth.m_14045_((int) Math.floor(Math.min(progress, 1.0F) * 9.0F), 0, 9);
        // A continue packet is sent every tick while mining, with the local position packed into a
        // long.
        PacketDistributor.sendToServer(
                new LingzhouPayloads.ServerboundShipMining(miningShipId, miningBlock.m_121878_(), true));
        // The sound plays on ticks 1, 5, 9 and so on, at volume (v + 1) / 8 and half pitch.
        if (miningTicks % 4 == 1) {
            SoundType sound = state.getSoundType(minecraft.f_91073_, effectPos, minecraft.f_91074_);
            minecraft.f_91073_.m_245747_(effectPos, sound.m_56778_(), SoundSource.BLOCKS,
                    (sound.m_56773_() + 1.0F) / 8.0F, sound.m_56774_() * 0.5F, false);
        }
        // The hand swings on ticks 1, 6, 11 and so on.
        if (miningTicks % 5 == 1) minecraft.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
    }

    /**
     * Safe to call when idle. The stop packet is sent only for an active target with a connection,
     * but the fields are always reset.
     */
    private static void stopMining() {
        if (miningShipId >= 0 && miningBlock != null
                && Minecraft.m_91087_().m_91403_() != null) {
            PacketDistributor.sendToServer(
                    new LingzhouPayloads.ServerboundShipMining(miningShipId, miningBlock.m_121878_(), false));
        }
        miningShipId = -1;
        miningBlock = null;
        miningTicks = 0;
        miningStage = -1;
    }

    /**
     * Returns -1 unless both the ship and the block match; when not mining, miningBlock is null
     * and the equals check fails.
     */
    public static int breakingStage(int shipId, BlockPos local) {
        return miningShipId == shipId && local.equals(miningBlock) ? miningStage : -1;
    }

    /**
     * Traces the player's ray against each nearby ship's virtual blocks, comparing squared
     * distances throughout. Example: a range of 4.5 gives a reach of 6.5 and a starting limit of
     * 42.25.
     */
    private static VirtualTarget findVirtualTarget(Minecraft minecraft) {
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return null;
        Vec3 start = minecraft.f_91074_.m_146892_();
        double reach = GameApi.blockInteractionRange(minecraft.f_91074_) + 2.0;
        Vec3 end = start.m_82549_(minecraft.f_91074_.m_20154_().m_82490_(reach));
        double nearest = reach * reach;
        HitResult vanilla = minecraft.f_91077_;
        // Hits on the ship entity itself are ignored, because the virtual trace replaces them.
        boolean vanillaTargetsShipVisual = vanilla instanceof EntityHitResult entityHit
                && entityHit.m_82443_() instanceof LingzhouShipEntity;
        if (vanilla != null && vanilla.m_6662_() != HitResult.Type.MISS
                && !vanillaTargetsShipVisual) {
            // A vanilla hit other than the ship entity itself limits how far
            // the virtual ray may reach.
            nearest = Math.min(nearest, start.m_82557_(vanilla.m_82450_()) + 1.0E-6);
        }
        VirtualTarget best = null;
        // The box is inflated by 2 so that ships near the ray segment are included.
        AABB search = new AABB(start, end).m_82400_(2.0);
        for (LingzhouShipEntity ship : minecraft.f_91073_.m_45976_(LingzhouShipEntity.class, search)) {
            LingzhouShipEntity.RayHit hit = ship.traceVirtual(start, end);
            if (hit == null) continue;
            double distance = start.m_82557_(hit.location());
            // A vanilla block wall in between is authoritative and wins.
            if (distance <= nearest) {
                nearest = distance;
                best = new VirtualTarget(ship, hit);
            }
        }
        return best;
    }

    /**
     * Pairs the ship with its ray hit so that callers can reach the local block position and the
     * hit location.
     */
    private record VirtualTarget(LingzhouShipEntity ship, LingzhouShipEntity.RayHit hit) {}
}
