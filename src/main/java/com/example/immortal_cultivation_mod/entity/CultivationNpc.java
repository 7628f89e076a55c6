package com.example.immortal_cultivation_mod.entity;

/**
 * A cultivator NPC: a mob whose cultivation lives in its NpcProfile.
 */
public interface CultivationNpc {
    /** The NPC's kind, which picks its profile's defaults. */
    String npcArchetype();
}
