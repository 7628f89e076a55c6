package com.example.immortal_cultivation_mod.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.PathfinderMob;

/**
 * A cultivator NPC's cultivation, kept in its persistent data under "ImmortalCultivationNpc": its
 * realm, Qi and its maximum, Thoughts and their maximum, and its cultivation progress. Each
 * member takes the NPC's archetype.
 */
public final class NpcProfile {
    private static final String KEY = "ImmortalCultivationNpc";

    private NpcProfile() {
    }

    /** The NPC's profile tag itself, made empty when it has none yet. */
    public static CompoundTag cultivationProfile(PathfinderMob mob) {
        if (!mob.getPersistentData().m_128441_(KEY)) mob.getPersistentData().m_128365_(KEY, new CompoundTag());
        return mob.getPersistentData().m_128469_(KEY);
    }

    public static String realm(PathfinderMob mob, String archetype) {
        return cultivationProfile(mob).m_128461_("Realm");
    }

    public static int qi(PathfinderMob mob, String archetype) {
        return cultivationProfile(mob).m_128451_("Qi");
    }

    public static int maxQi(PathfinderMob mob, String archetype) {
        return cultivationProfile(mob).m_128451_("MaxQi");
    }

    public static int thoughts(PathfinderMob mob, String archetype) {
        return cultivationProfile(mob).m_128451_("Thoughts");
    }

    public static int maxThoughts(PathfinderMob mob, String archetype) {
        return cultivationProfile(mob).m_128451_("MaxThoughts");
    }

    public static long cultivationProgress(PathfinderMob mob, String archetype) {
        return cultivationProfile(mob).m_128454_("CultivationProgress");
    }

    /** Adds Qi, never past the maximum. */
    public static void restoreQi(PathfinderMob mob, String archetype, int amount) {
        cultivationProfile(mob).m_128405_("Qi", Math.min(maxQi(mob, archetype), qi(mob, archetype) + amount));
    }

    /** Changes the Thoughts, kept between 0 and the maximum. */
    public static void adjustThoughts(PathfinderMob mob, String archetype, int delta) {
        cultivationProfile(mob).m_128405_("Thoughts",
                Math.max(0, Math.min(maxThoughts(mob, archetype), thoughts(mob, archetype) + delta)));
    }

    public static void restoreCultivationProgress(PathfinderMob mob, String archetype, long amount) {
        cultivationProfile(mob).m_128356_("CultivationProgress", cultivationProgress(mob, archetype) + amount);
    }
}
