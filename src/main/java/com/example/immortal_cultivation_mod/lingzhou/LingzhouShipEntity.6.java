package com.example.immortal_cultivation_mod.lingzhou;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Ship entity whose blocks are virtual entries in local coordinates. The fields start as immutable
 * empty collections, so every change here builds a new list and passes it to updateBlocks rather
 * than editing blocks or blockMap in place.
 */
public final class LingzhouShipEntity extends Entity implements Container, MenuProvider {
    private static final Logger LOGGER = LogUtils.getLogger();
    private List<LingzhouShipData.ShipBlock> blocks = List.of();
    private Map<BlockPos, LingzhouShipData.ShipBlock> blockMap = Map.of();
    private List<BlockPos> collisionHull = List.of();

    /**
     * previousAir is nullable; when set, igniteFromProjectile tries that cell first.
     */
    public record RayHit(BlockPos localPos, @Nullable BlockPos previousAir, Vec3 location) {
        @Nullable
        public BlockPos previousAir() {
            return previousAir;
        }
    }

    /**
     * A TntBlock gets its own onCaughtFire and is then removed from the ship; the igniter is the
     * projectile owner only when that owner is a LivingEntity. Any other block gets one fire
     * placed in an empty adjacent cell.
     */
    private void igniteFromProjectile(Projectile projectile, RayHit hit, Direction worldFace) {
        LingzhouShipData.ShipBlock struck = blockMap.get(hit.localPos());
        if (struck == null) return;
        if (struck.state().m_60734_() instanceof TntBlock) {
            LivingEntity igniter = projectile.m_19749_() instanceof LivingEntity living ? living : null;
            struck.state().onCaughtFire(m_9236_(), worldBlockPos(hit.localPos()), worldFace, igniter);
            removeVirtualBlock(hit.localPos());
        } else {
            // Tries the recorded cell first, then the six faces in Direction.values() order,
            // stopping at the first that succeeds, so at most one fire is placed.
            BlockPos preferred = hit.previousAir();
            if (preferred != null && igniteVirtualAir(preferred)) return;
            for (Direction direction : Direction.values()) {
                if (igniteVirtualAir(hit.localPos().m_121945_(direction))) return;
            }
        }
    }

    /**
     * Places one age-0 fire only if the cell is inside the tier bounds, unoccupied, and able to
     * keep a fire; otherwise returns false and changes nothing.
     */
    private boolean igniteVirtualAir(BlockPos local) {
        if (withinTierBounds(local) && !blockMap.containsKey(local) && canVirtualFireSurvive(local, blockMap)) {
            List<LingzhouShipData.ShipBlock> changed = new ArrayList<>(blocks);
            changed.add(new LingzhouShipData.ShipBlock(local.m_7949_(), virtualFireState(local, 0, blockMap), null));
            updateBlocks(changed);
            m_9236_().m_5594_(null, worldBlockPos(local), SoundEvents.f_11942_, SoundSource.BLOCKS, 0.8F, 1.0F);
            return true;
        }
        return false;
    }

    /**
     * Runs only on the server, only on a non-empty ship, and only for destroying interactions; any
     * other kind leaves the ship untouched.
     */
    public void applyExplosion(Explosion explosion) {
        if (!(m_9236_() instanceof ServerLevel serverLevel) || blocks.isEmpty()) return;
        Explosion.BlockInteraction interaction = GameApi.blockInteraction(explosion);
        if (interaction != Explosion.BlockInteraction.DESTROY && interaction != Explosion.BlockInteraction.DESTROY_WITH_DECAY) return;
        Vec3 center = explosion.getPosition();
        // Worked: radius 4 gives 9.0, so blocks farther than 9 are skipped before any random roll.
        double maximumDistance = GameApi.explosionRadius(explosion) * 2.0 + 1.0;
        Set<BlockPos> destroyed = new HashSet<>();
        for (LingzhouShipData.ShipBlock block : List.copyOf(blocks)) {
            // Block centres use whole x and z with y + 0.5. attenuateExplosionRay adds 0.5 to x
            // and z when turning a point into a cell, so the two conventions must stay paired.
            Vec3 blockCenter = localToWorldPoint(new Vec3(block.localPos().m_123341_(), block.localPos().m_123342_() + 0.5, block.localPos().m_123343_()));
            double distance = blockCenter.m_82554_(center);
            if (distance > maximumDistance || block.state().m_60800_(m_9236_(), worldBlockPos(block.localPos())) < 0.0F) continue;
            // Worked: radius 4 at distance 2 gives 2.8 to 5.2, minus 1.5, so force ranges from 1.3
            // to 3.7.
            double force = GameApi.explosionRadius(explosion) * (0.7 + f_19796_.m_188500_() * 0.6) - distance * 0.75;
            if (force <= 0.0) continue;
            force = attenuateExplosionRay(explosion, center, block.localPos(), force);
            float resistance = block.state().getExplosionResistance(m_9236_(), worldBlockPos(block.localPos()), explosion);
            // Each block costs (resistance + 0.3) * 0.3; resistance 6 costs 1.89.
            force -= (resistance + 0.3F) * 0.3F;
            if (force > 0.0) destroyed.add(block.localPos());
        }
        // All drops and effects happen before any removal, so every destroyed block is still found
        // in the old blockMap.
        if (destroyed.isEmpty()) return;
        for (BlockPos local : destroyed) {
            LingzhouShipData.ShipBlock block = blockMap.get(local);
            if (block == null) continue;
            dropExplodedVirtualBlock(serverLevel, block, explosion);
            serverLevel.m_46796_(2001, worldBlockPos(local), Block.m_49956_(block.state()));
        }
        List<LingzhouShipData.ShipBlock> changed = blocks;
        // Removals are applied one at a time to a rolling list in HashSet order. Each step's
        // connection update sees the earlier removals.
        for (BlockPos local : destroyed) changed = LingzhouVirtualBlockConnections.removeAndUpdate(m_9236_(), changed, local);
        updateBlocks(changed);
        if (blocks.isEmpty()) m_146870_();
    }

    /**
     * Samples about every 0.3 along the local-space line from the blast centre to the target. Each
     * other ship block crossed is charged once. Only ship blocks are counted, and the method
     * returns as soon as force drops to zero or below.
     */
    private double attenuateExplosionRay(Explosion explosion, Vec3 worldStart, BlockPos target, double force) {
        Vec3 localStart = worldToLocalPoint(worldStart);
        Vec3 localEnd = new Vec3(target.m_123341_(), target.m_123342_() + 0.5, target.m_123343_());
        Vec3 ray = localEnd.m_82546_(localStart);
        double distance = ray.m_82553_();
        if (distance < 0.31) return force;
        // Worked: distance 1.0 gives 4 steps, sampling at 0.25, 0.5 and 0.75. The start and the
        // target itself are excluded.
        int steps = Math.max(1, (int) Math.ceil(distance / 0.3));
        Set<BlockPos> visited = new HashSet<>();
        for (int step = 1; step < steps; step++) {
            Vec3 point = localStart.m_82549_(ray.m_82490_((double) step / steps));
            BlockPos crossed = BlockPos.m_274561_(point.f_82479_ + 0.5, point.f_82480_, point.f_82481_ + 0.5);
            // The target's own resistance is charged by the caller.
            if (crossed.equals(target) || !visited.add(crossed)) continue;
            LingzhouShipData.ShipBlock blocker = blockMap.get(crossed);
            if (blocker == null) continue;
            float resistance = blocker.state().getExplosionResistance(m_9236_(), worldBlockPos(crossed), explosion);
            force -= (resistance + 0.3F) * 0.3F;
            if (force <= 0.0) return force;
        }
        return force;
    }

    /**
     * Drops are produced only if the block allows them, but m_7592_ is called on the block whether
     * or not it dropped anything.
     */
    private void dropExplodedVirtualBlock(ServerLevel serverLevel, LingzhouShipData.ShipBlock block, Explosion explosion) {
        BlockPos worldPos = worldBlockPos(block.localPos());
        BlockEntity blockEntity = loadVirtualBlockEntity(block);
        if (block.state().canDropFromExplosion(m_9236_(), worldPos, explosion)) {
            LootParams.Builder loot = new LootParams.Builder(serverLevel)
                    .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(worldPos))
                    .m_287286_(LootContextParams.f_81463_, ItemStack.f_41583_)
                    .m_287289_(LootContextParams.f_81462_, blockEntity)
                    .m_287289_(LootContextParams.f_81455_, explosion.m_253049_());
            // The radius is added to the loot parameters only for DESTROY_WITH_DECAY.
            if (GameApi.blockInteraction(explosion) == Explosion.BlockInteraction.DESTROY_WITH_DECAY) {
                loot.m_287286_(LootContextParams.f_81464_, GameApi.explosionRadius(explosion));
            }
            boolean causedByPlayer = explosion.m_252906_() instanceof Player;
            block.state().m_222967_(serverLevel, worldPos, ItemStack.f_41583_, causedByPlayer);
            for (ItemStack drop : block.state().m_287290_(loot)) {
                Block.m_49840_(serverLevel, worldPos, drop);
            }
        }
        block.state().m_60734_().m_7592_(m_9236_(), worldPos, explosion);
    }

    /**
     * Rebuilds the block entity from its stored tag so loot can see it. Any runtime failure is
     * logged and yields null, and drops proceed without it.
     */
    @Nullable
    private BlockEntity loadVirtualBlockEntity(LingzhouShipData.ShipBlock block) {
        if (block.blockEntityTag() == null) return null;
        try {
            BlockEntity blockEntity = BlockEntity.m_155241_(block.localPos(), block.state(), block.blockEntityTag());
            if (blockEntity != null) blockEntity.m_142339_(m_9236_());
            return blockEntity;
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not load virtual block entity at {} for drops", block.localPos(), exception);
            return null;
        }
    }

    /**
     * For each flammable hull block, looks for burning world blocks or fluid next to it in world
     * space. Each world direction is rotated by the entity yaw into the ship frame to pick the
     * local cell that catches fire.
     */
    private void igniteFromNearbyWorldFire() {
        if (collisionHull.isEmpty()) return;
        Set<BlockPos> additions = new HashSet<>();
        for (BlockPos local : collisionHull) {
            LingzhouShipData.ShipBlock block = blockMap.get(local);
            if (block == null || !isFlammableOnAnyFace(block, blockMap)) continue;
            BlockPos world = worldBlockPos(local);
            for (Direction worldDirection : Direction.values()) {
                BlockState external = m_9236_().m_8055_(world.m_121945_(worldDirection));
                boolean burning = external.m_60713_(Blocks.f_50083_)
                        || external.m_60713_(Blocks.f_50084_)
                        || external.m_60819_().m_205070_(FluidTags.f_13132_);
                if (!burning) continue;
                Vec3 localNormal = LingzhouShipData.inverseRotateYaw(new Vec3(worldDirection.m_122429_(), worldDirection.m_122430_(), worldDirection.m_122431_()), m_146908_());
                Direction localDirection = GameApi.nearest(localNormal);
                BlockPos firePos = local.m_121945_(localDirection);
                // If the rotated cell is occupied, the cell above the hull block is used instead.
                if (blockMap.containsKey(firePos)) firePos = local.m_7494_();
                if (withinTierBounds(firePos) && !blockMap.containsKey(firePos) && hasFlammableNeighbor(firePos, blockMap)) {
                    // A set, so hull blocks proposing the same cell add only one fire.
                    additions.add(firePos.m_7949_());
                }
            }
        }
        if (additions.isEmpty()) return;
        List<LingzhouShipData.ShipBlock> changed = new ArrayList<>(blocks);
        for (BlockPos local : additions) {
            // Added with the default state, not through virtualFireState.
            changed.add(new LingzhouShipData.ShipBlock(local, Blocks.f_50083_.m_49966_(), null));
        }
        updateBlocks(changed);
    }

    /**
     * One fire tick over a working copy of blockMap. Age and ignition changes made for earlier
     * fires are visible to later ones, while removals and new fires are collected and applied at
     * the end.
     */
    private void tickVirtualFire() {
        // LinkedHashMap keeps blockMap's order for the rebuilt list.
        Map<BlockPos, LingzhouShipData.ShipBlock> working = new LinkedHashMap<>(blockMap);
        List<BlockPos> fires = new ArrayList<>();
        for (LingzhouShipData.ShipBlock block : blocks) {
            if (block.state().m_60713_(Blocks.f_50083_)) fires.add(block.localPos());
        }
        if (fires.isEmpty()) return;
        Set<BlockPos> remove = new HashSet<>();
        Set<BlockPos> additions = new HashSet<>();
        boolean changedState = false;
        for (BlockPos firePos : fires) {
            LingzhouShipData.ShipBlock fire = working.get(firePos);
            // A neighbour's ignition earlier this tick may have replaced this entry, so its state
            // is re-read from working.
            if (fire == null || !fire.state().m_60713_(Blocks.f_50083_)) continue;
            BlockPos fireWorld = worldBlockPos(firePos);
            int age = fire.state().m_61138_(FireBlock.f_53408_) ? fire.state().m_61143_(FireBlock.f_53408_) : 0;
            // Worked: at age 5 the threshold is 0.2 + 0.15 = 0.35.
            if (isNearRain(fireWorld) && f_19796_.m_188501_() < 0.2F + age * 0.03F) {
                remove.add(firePos);
                continue;
            }
            boolean hasFuel = hasFlammableNeighbor(firePos, working);
            boolean permanentSource = isFireSourceBelow(firePos, working);
            // Without fuel or a fire source below, a fire lasts only on sturdy support and only
            // while its age is 3 or less.
            if (!hasFuel && !permanentSource && (!hasSturdySupport(firePos, working) || age > 3)) {
                remove.add(firePos);
                continue;
            }
            // Adds 0 or 1, capped at 15.
            int newAge = Math.min(15, age + f_19796_.m_188503_(3) / 2);
            if (newAge != age) {
                working.put(firePos, new LingzhouShipData.ShipBlock(firePos, virtualFireState(firePos, newAge, working), null));
                changedState = true;
            }
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = firePos.m_121945_(direction);
                LingzhouShipData.ShipBlock neighbor = working.get(neighborPos);
                if (neighbor == null || neighbor.state().m_60713_(Blocks.f_50083_)) continue;
                int flammability = virtualFlammability(neighbor, direction.m_122424_());
                if (flammability <= 0) continue;
                // Worked: flammability 20 passes below 20 of 250 for vertical neighbours (8%) and
                // 20 of 300 for horizontal ones (about 6.7%).
                int denominator = direction.m_122434_().m_122478_() ? 250 : 300;
                if (f_19796_.m_188503_(denominator) < flammability) {
                    neighbor.state().onCaughtFire(m_9236_(), worldBlockPos(neighborPos), direction.m_122424_(), null);
                    // Younger fires are more likely to replace the burnt block with fire: age 0
                    // passes 5 of 10, age 15 passes 5 of 25. Rain at the cell or a failed roll
                    // removes the block instead.
                    if (f_19796_.m_188503_(newAge + 10) < 5 && !m_9236_().m_46758_(worldBlockPos(neighborPos))) {
                        int replacementAge = Math.min(15, newAge + f_19796_.m_188503_(5) / 4);
                        working.put(neighborPos, new LingzhouShipData.ShipBlock(neighborPos, virtualFireState(neighborPos, replacementAge, working), null));
                        changedState = true;
                    } else {
                        remove.add(neighborPos);
                    }
                }
            }
            // Candidate cells span 3 by 3 horizontally, from one below to four above.
            for (int x = -1; x <= 1; x++) for (int y = -1; y <= 4; y++) for (int z = -1; z <= 1; z++) {
                if (x == 0 && y == 0 && z == 0) continue;
                BlockPos candidate = firePos.m_7918_(x, y, z);
                if (!withinTierBounds(candidate) || working.containsKey(candidate) || remove.contains(candidate) || !hasFlammableNeighbor(candidate, working)) continue;
                int spread = maximumFireSpreadSpeed(candidate, working);
                // Worked: spread 60, value 2, age 0 gives (60 + 40 + 14) / 30 = 3.
                int encouragement = (spread + 40 + m_9236_().m_46791_().m_19028_() * 7) / (newAge + 30);
                // Above y = 1 the roll widens by 100 per level; y = 4 gives 400.
                int denominator = y > 1 ? 100 + (y - 1) * 100 : 100;
                if (encouragement > 0 && f_19796_.m_188503_(denominator) <= encouragement && !isNearRain(worldBlockPos(candidate))) {
                    additions.add(candidate.m_7949_());
                }
            }
            // A fully aged fire with no fuel and no source below goes out with a 1 in 4 chance.
            if (newAge >= 15 && !permanentSource && f_19796_.m_188503_(4) == 0 && !hasFuel) {
                remove.add(firePos);
            }
        }
        if (remove.isEmpty() && additions.isEmpty() && !changedState) return;
        List<LingzhouShipData.ShipBlock> changed = List.copyOf(working.values());
        // Removals go first so the additions below are checked against what survived.
        for (BlockPos local : remove) changed = LingzhouVirtualBlockConnections.removeAndUpdate(m_9236_(), changed, local);
        Map<BlockPos, LingzhouShipData.ShipBlock> remaining = LingzhouShipData.byPosition(changed);
        List<LingzhouShipData.ShipBlock> withFire = new ArrayList<>(changed);
        for (BlockPos local : additions) {
            // Fuel is rechecked because a neighbour may have burned away this tick.
            if (!remaining.containsKey(local) && hasFlammableNeighbor(local, remaining)) {
                withFire.add(new LingzhouShipData.ShipBlock(local, virtualFireState(local, 0, remaining), null));
            }
        }
        updateBlocks(withFire);
        if (!blocks.isEmpty() && f_19796_.m_188503_(3) == 0) {
            BlockPos soundPos = worldBlockPos(GameApi.getFirst(fires));
            m_9236_().m_5594_(null, soundPos, SoundEvents.f_11936_, SoundSource.BLOCKS, 0.8F, 0.9F + f_19796_.m_188501_() * 0.2F);
        }
    }

    private void burnEntitiesTouchingVirtualFire() {
        for (LingzhouShipData.ShipBlock block : blocks) {
            if (!block.state().m_60713_(Blocks.f_50083_)) continue;
            Vec3 center = localToWorldPoint(new Vec3(block.localPos().m_123341_(), block.localPos().m_123342_() + 0.5, block.localPos().m_123343_()));
            AABB fireBox = AABB.m_165882_(center, 0.9, 1.0, 0.9);
            // One entity can be hit by several adjacent fires in the same tick.
            for (Entity entity : m_9236_().m_6249_(this, fireBox, candidate -> !candidate.m_5825_())) {
                int oldTicks = entity.m_20094_();
                entity.m_7311_(oldTicks + 5);
                // The 8-second ignition happens only when the value crosses from negative to zero
                // or above.
                if (oldTicks < 0 && entity.m_20094_() >= 0) GameApi.igniteForSeconds(entity, 8.0F);
                entity.m_6469_(m_9236_().m_269111_().m_269387_(), 1.0F);
            }
        }
    }

    /**
     * Checks the position and its four horizontal neighbours, not the cells above or below.
     */
    private boolean isNearRain(BlockPos worldPos) {
        return m_9236_().m_46758_(worldPos) || m_9236_().m_46758_(worldPos.m_122024_())
                || m_9236_().m_46758_(worldPos.m_122029_()) || m_9236_().m_46758_(worldPos.m_122012_())
                || m_9236_().m_46758_(worldPos.m_122019_());
    }

    private boolean hasFlammableNeighbor(BlockPos firePos, Map<BlockPos, LingzhouShipData.ShipBlock> map) {
        for (Direction direction : Direction.values()) {
            LingzhouShipData.ShipBlock neighbor = map.get(firePos.m_121945_(direction));
            if (neighbor != null && virtualFlammability(neighbor, direction.m_122424_()) > 0) return true;
        }
        return false;
    }

    private boolean isFlammableOnAnyFace(LingzhouShipData.ShipBlock block, Map<BlockPos, LingzhouShipData.ShipBlock> ignored) {
        for (Direction direction : Direction.values()) {
            if (virtualFlammability(block, direction) > 0) return true;
        }
        return false;
    }

    /**
     * The state comes from the ship and the position from the world mapping. Any runtime failure
     * counts as not flammable.
     */
    private int virtualFlammability(LingzhouShipData.ShipBlock block, Direction face) {
        try {
            return block.state().getFlammability(m_9236_(), worldBlockPos(block.localPos()), face);
        } catch (RuntimeException exception) {
            return 0;
        }
    }

    /**
     * Returns the highest value among occupied neighbours, each read on the face pointing back at
     * this cell. Failures count as 0.
     */
    private int maximumFireSpreadSpeed(BlockPos air, Map<BlockPos, LingzhouShipData.ShipBlock> map) {
        int maximum = 0;
        for (Direction direction : Direction.values()) {
            LingzhouShipData.ShipBlock neighbor = map.get(air.m_121945_(direction));
            if (neighbor == null) continue;
            try {
                maximum = Math.max(maximum, neighbor.state().getFireSpreadSpeed(m_9236_(), worldBlockPos(neighbor.localPos()), direction.m_122424_()));
            } catch (RuntimeException ignored) {
            }
        }
        return maximum;
    }

    private boolean isFireSourceBelow(BlockPos firePos, Map<BlockPos, LingzhouShipData.ShipBlock> map) {
        LingzhouShipData.ShipBlock below = map.get(firePos.m_7495_());
        if (below == null) return false;
        try {
            return below.state().isFireSource(m_9236_(), worldBlockPos(below.localPos()), Direction.UP);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private boolean hasSturdySupport(BlockPos firePos, Map<BlockPos, LingzhouShipData.ShipBlock> map) {
        LingzhouShipData.ShipBlock below = map.get(firePos.m_7495_());
        return below != null && below.state().m_60783_(m_9236_(), worldBlockPos(below.localPos()), Direction.UP);
    }

    private boolean canVirtualFireSurvive(BlockPos firePos, Map<BlockPos, LingzhouShipData.ShipBlock> map) {
        return hasFlammableNeighbor(firePos, map) || hasSturdySupport(firePos, map) || isFireSourceBelow(firePos, map);
    }

    /**
     * Age is clamped to 0 to 15. With support or a source below, the face properties keep their
     * defaults. Otherwise each face is set from the neighbour cell, passing the face that points
     * back here.
     */
    private BlockState virtualFireState(BlockPos firePos, int age, Map<BlockPos, LingzhouShipData.ShipBlock> map) {
        BlockState state = Blocks.f_50083_.m_49966_()
                .m_61124_(FireBlock.f_53408_, Mth.m_14045_(age, 0, 15));
        if (hasSturdySupport(firePos, map) || isFireSourceBelow(firePos, map)) return state;
        return state.m_61124_(FireBlock.f_53409_, isFlammableAt(firePos.m_122012_(), Direction.SOUTH, map))
                .m_61124_(FireBlock.f_53410_, isFlammableAt(firePos.m_122029_(), Direction.WEST, map))
                .m_61124_(FireBlock.f_53411_, isFlammableAt(firePos.m_122019_(), Direction.NORTH, map))
                .m_61124_(FireBlock.f_53412_, isFlammableAt(firePos.m_122024_(), Direction.EAST, map))
                .m_61124_(FireBlock.f_53413_, isFlammableAt(firePos.m_7494_(), Direction.DOWN, map));
    }

}
