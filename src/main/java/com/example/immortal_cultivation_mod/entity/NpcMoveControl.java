package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;

/** The move control of the NPC cultivators; it moves them as the host's does. */
public class NpcMoveControl extends MoveControl {
    public NpcMoveControl(Mob mob) {
        super(mob);
    }
}
