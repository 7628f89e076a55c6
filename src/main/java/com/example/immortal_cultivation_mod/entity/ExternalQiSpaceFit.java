package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ExternalQiVfxShape;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Shrinks an outward Qi blade to the space it is released into, so that in a corridor or under a
 * low roof it fits between the walls instead of cutting into them. Only the walls to either side
 * and the roof above count: the ground a player stands on never shrinks the blade. Players who
 * turn the setting off keep the full size.
 */
public final class ExternalQiSpaceFit {
    /** The gap kept between the blade and a block face. */
    private static final double MARGIN = 0.08D;
    private static final double STEP = 1.0D / 32.0D;

    private ExternalQiSpaceFit() {
    }

    /** The largest radius up to size whose blade fits the space around the player's eyes. */
    public static double fit(Player player, Vec3 forward, int stage, double size, boolean cone) {
        if (!QiInfusedWeapon.outwardQiAutoFitEnabled(player)) {
            return size;
        }
        Vec3 direction = forward.m_82541_();
        Vec3 axis = ExternalQiVfxShape.axis(direction, stage);
        Vec3 normal = direction.m_82537_(axis).m_82541_();
        Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
        side = side.m_82556_() < 1.0E-8D ? axis : side.m_82541_();
        Vec3[] checked = {side, side.m_82490_(-1.0D), new Vec3(0.0D, 1.0D, 0.0D)};
        double[] room = new double[checked.length];
        for (int i = 0; i < checked.length; i++) {
            double needed = extent(checked[i], direction, axis, normal, size, cone) + MARGIN;
            room[i] = clearance(player.m_9236_(), player.m_146892_(), checked[i], needed) - MARGIN;
        }
        if (fits(checked, room, direction, axis, normal, size, cone)) {
            return size;
        }
        if (!fits(checked, room, direction, axis, normal, 0.0D, cone)) {
            return 0.0D;
        }
        double low = 0.0D;
        double high = size;
        for (int i = 0; i < 40; i++) {
            double middle = (low + high) * 0.5D;
            if (fits(checked, room, direction, axis, normal, middle, cone)) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return low;
    }

    private static boolean fits(Vec3[] checked, double[] room, Vec3 direction, Vec3 axis, Vec3 normal,
            double radius, boolean cone) {
        for (int i = 0; i < checked.length; i++) {
            if (extent(checked[i], direction, axis, normal, radius, cone) > room[i]) {
                return false;
            }
        }
        return true;
    }

    /** How far the blade reaches along a direction from its centre. */
    private static double extent(Vec3 along, Vec3 direction, Vec3 axis, Vec3 normal, double radius, boolean cone) {
        if (cone) {
            return ExternalQiVfxShape.bladeReach(radius)
                    * along.m_82546_(direction.m_82490_(along.m_82526_(direction))).m_82553_();
        }
        return ExternalQiVfxShape.bladeReach(radius) * Math.abs(axis.m_82526_(along))
                + ExternalQiVfxShape.halfThickness(radius) * Math.abs(normal.m_82526_(along));
    }

    /** The free distance from the origin along a direction, up to the limit. */
    private static double clearance(Level level, Vec3 origin, Vec3 along, double limit) {
        double free = 0.0D;
        for (double distance = STEP; distance <= limit; distance += STEP) {
            BlockPos pos = BlockPos.m_274446_(origin.m_82549_(along.m_82490_(distance)));
            if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) {
                return free;
            }
            free = distance;
        }
        return limit;
    }
}
