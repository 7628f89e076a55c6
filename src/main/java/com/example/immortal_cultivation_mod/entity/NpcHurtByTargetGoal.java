package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;

/** Turns an NPC cultivator on whoever hurt it, as the host's hurt-by-target goal does. */
public class NpcHurtByTargetGoal extends HurtByTargetGoal {
    public NpcHurtByTargetGoal(PathfinderMob mob) {
        super(mob);
    }
}
