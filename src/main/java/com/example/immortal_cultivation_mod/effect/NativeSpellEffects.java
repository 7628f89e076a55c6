package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.entity.IceFxAnchorEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.network.SpellVfxPayloads;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * The spells' native effects, as their clients see them: particles only, sent to the players near
 * (see SpellVfxPayloads). None hurts anything or touches a block.
 */
public final class NativeSpellEffects {
    private static final int LINGBENG_TICKS = 20;
    /** A puddle lasts a minute unless it is removed before. */
    private static final int PUDDLE_TICKS = 1200;
    private static final int PRESSURE_TICKS = 40;

    private NativeSpellEffects() {
    }

    /** The blast of Lingbeng at the place, of the radius. */
    public static void lingbengExplosion(ServerLevel level, Vec3 center, float radius) {
        show(level, SpellVfxPayloads.Kind.LINGBENG, center, Math.max(1, Math.round(radius)), LINGBENG_TICKS);
    }

    /** Water spread on the ground of the block at height y. */
    public static void puddle(ServerLevel level, double x, int y, double z) {
        show(level, SpellVfxPayloads.Kind.PUDDLE, new Vec3(x, y, z), 1, PUDDLE_TICKS);
    }

    /** Takes away the puddle on the block. */
    public static void removePuddle(ServerLevel level, BlockPos pos) {
        show(level, SpellVfxPayloads.Kind.PUDDLE, Vec3.m_82512_(pos), 1, 0);
    }

    /** The pressure a dead skeleton leaves on its block. */
    public static void deadSkeletonPressure(ServerLevel level, BlockPos pos) {
        show(level, SpellVfxPayloads.Kind.PRESSURE, Vec3.m_82512_(pos), 1, PRESSURE_TICKS);
    }

    /** Ice bursting at the place: an anchor its clients track and draw the ice round (IceFxAnchorEntity). */
    public static void iceImpact(ServerLevel level, double x, double y, double z) {
        IceFxAnchorEntity anchor = ModEntities.ICE_FX_ANCHOR.get().m_20615_(level);
        anchor.m_6034_(x, y, z);
        level.m_7967_(anchor);
    }

    private static void show(ServerLevel level, SpellVfxPayloads.Kind kind, Vec3 at, int stack, int lifetime) {
        SpellVfxPayloads.sendNear(level, at, new SpellVfxPayloads.Visual(level.m_46472_().m_135782_(), kind, -1, at,
                stack, lifetime));
    }
}
