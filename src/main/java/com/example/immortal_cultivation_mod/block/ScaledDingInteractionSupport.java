package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.network.NetworkHooks;

/**
 * A ding's model reaches past its own block, up to five times its size. These find a click on any
 * part of it and check that the player really reached that point before the menu opens.
 */
public final class ScaledDingInteractionSupport {
    /** How far a claimed point may lie off the model's surface. */
    private static final double SURFACE_TOLERANCE = 1.0E-3D;
    /** The largest model reaches this far sideways from its block, and this far up. */
    private static final int HORIZONTAL_REACH = 3;
    private static final int VERTICAL_REACH = 12;

    private ScaledDingInteractionSupport() {
    }

    /**
     * Opens the ding's menu for a click on its model at the claimed point. Refused for a point that
     * is not a number, not on the model, out of the player's reach, or behind another block.
     */
    public static boolean interact(ServerPlayer player, BlockPos anchor, Vec3 hit) {
        if (hit == null || !Double.isFinite(hit.f_82479_) || !Double.isFinite(hit.f_82480_) || !Double.isFinite(hit.f_82481_)) {
            return false;
        }
        Level level = player.m_9236_();
        BlockState state = level.m_8055_(anchor);
        if (!(state.m_60734_() instanceof DingBlock) || !(level.m_7702_(anchor) instanceof DingBlockEntity ding)) {
            return false;
        }
        Vec3 eye = player.m_146892_();
        if (eye.m_82554_(hit) > GameApi.blockInteractionRange(player)) return false;
        boolean onModel = false;
        for (AABB box : state.m_60651_(level, anchor, CollisionContext.m_82750_(player)).m_83299_()) {
            if (box.m_82386_(anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_()).m_82400_(SURFACE_TOLERANCE).m_82390_(hit)) {
                onModel = true;
                break;
            }
        }
        if (!onModel) return false;
        // Anything else the ray from the eye meets first stands in the way.
        BlockHitResult blocking = level.m_45547_(new ClipContext(eye, hit, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (blocking.m_6662_() == HitResult.Type.BLOCK && !blocking.m_82425_().equals(anchor)
                && eye.m_82557_(blocking.m_82450_()) < eye.m_82557_(hit) - SURFACE_TOLERANCE) {
            return false;
        }
        NetworkHooks.openScreen(player, ding, buf -> buf.m_130130_(ding.materialSlotCount()));
        return true;
    }

    /** The nearest ding model the ray from start to end meets within the squared distance, or null. */
    public static BlockHitResult findNearestScaledDing(Level level, Vec3 start, Vec3 end, CollisionContext context,
            double maxDistanceSqr) {
        AABB area = new AABB(start, end).m_82377_(HORIZONTAL_REACH, 0, HORIZONTAL_REACH);
        BlockPos min = BlockPos.m_274561_(area.f_82288_, area.f_82289_ - VERTICAL_REACH, area.f_82290_);
        BlockPos max = BlockPos.m_274561_(area.f_82291_, area.f_82292_, area.f_82293_);
        BlockHitResult nearest = null;
        double nearestDistance = maxDistanceSqr;
        for (int x = min.m_123341_(); x <= max.m_123341_(); x++) {
            for (int y = min.m_123342_(); y <= max.m_123342_(); y++) {
                for (int z = min.m_123343_(); z <= max.m_123343_(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    if (!(state.m_60734_() instanceof DingBlock)) continue;
                    for (AABB box : state.m_60651_(level, pos, context).m_83299_()) {
                        Vec3 hit = box.m_82386_(x, y, z).m_82371_(start, end).orElse(null);
                        if (hit != null && start.m_82557_(hit) <= nearestDistance) {
                            nearestDistance = start.m_82557_(hit);
                            Vec3 ray = end.m_82546_(start);
                            nearest = new BlockHitResult(hit, Direction.m_122372_(-ray.f_82479_, -ray.f_82480_, -ray.f_82481_), pos, false);
                        }
                    }
                }
            }
        }
        return nearest;
    }
}
