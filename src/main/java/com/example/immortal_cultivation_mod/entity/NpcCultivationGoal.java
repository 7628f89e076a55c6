package com.example.immortal_cultivation_mod.entity;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Holds a meditating or channelling NPC in place: while its cultivation state is not 0 it neither
 * walks, looks about nor jumps. The cultivation itself runs with the NPC's tick (NpcCultivation).
 */
public class NpcCultivationGoal extends Goal {
    private final PathfinderMob mob;

    public NpcCultivationGoal(PathfinderMob mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        return ((CultivationNpc) mob).npcCultivationState() != 0;
    }
}
