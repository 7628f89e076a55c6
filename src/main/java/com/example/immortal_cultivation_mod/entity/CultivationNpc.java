package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.PathfinderMob;

/**
 * An NPC cultivator: its archetype names its kind and profile, it cultivates in a state of its own,
 * casts for a number of ticks and wears a skin.
 */
public interface CultivationNpc {
    /** The NPC's kind, which picks its profile's defaults. */
    String npcArchetype();

    /** 0 while it is not cultivating. */
    int npcCultivationState();

    void setNpcCultivationState(int state);

    String getNpcSkinId();

    void setNpcSkinId(String skinId);

    /** Starts a cast that lasts the given ticks. */
    void beginNpcCast(int ticks);

    /** Ends the running cast at once. */
    void endNpcCast();

    /** The ticks the running cast has left, 0 when none runs. */
    int npcCastingTicks();

    default PathfinderMob asNpcMob() {
        return (PathfinderMob) this;
    }

    /**
     * The stage its profile (persistent "ImmortalCultivationNpc") holds; "" before it has one.
     */
    default String npcRealm() {
        return asNpcMob().getPersistentData().m_128469_("ImmortalCultivationNpc").m_128461_("Realm");
    }

    /** Its profile's cultivation progress; 0 before it has one. */
    default long npcCultivationProgress() {
        return asNpcMob().getPersistentData().m_128469_("ImmortalCultivationNpc").m_128454_("CultivationProgress");
    }
}
