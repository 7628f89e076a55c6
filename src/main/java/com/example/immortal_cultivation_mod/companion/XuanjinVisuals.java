package com.example.immortal_cultivation_mod.companion;

import com.example.immortal_cultivation_mod.network.SpellVfxPayloads;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Sends the look of the beast's arts to the players near it.
 */
public final class XuanjinVisuals {
    private XuanjinVisuals() {
    }

    /** The art's effect at a place, for so many ticks. */
    public static void emit(LivingEntity actor, XuanjinPayloads.EffectKind kind, Vec3 at, int ticks) {
        if (actor.m_9236_() instanceof ServerLevel level)
            SpellVfxPayloads.sendNear(level, at, new XuanjinPayloads.ClientboundEffect(actor.m_19879_(), kind, at, ticks));
    }

    /** The art's effect on the actor itself. */
    public static void emit(LivingEntity actor, XuanjinPayloads.EffectKind kind, int ticks) {
        emit(actor, kind, actor.m_20191_().m_82399_(), ticks);
    }
}
