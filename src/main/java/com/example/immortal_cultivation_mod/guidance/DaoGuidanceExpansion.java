/*
 * Lists the secret side chapters, which DaoGuidanceContent appends after its main chapters.
 * Chapter.of turns each step word into a reading or a guide_-prefixed action. DaoGuidanceSystem
 * discovers a chapter here once any of its actions is recorded.
 */
package com.example.immortal_cultivation_mod.guidance;

import java.util.List;

/**
 * The 13 side chapters, all secret: each is discovered by the gameplay it teaches (the chapters
 * and their steps are chosen).
 */
public final class DaoGuidanceExpansion {
    /**
     * Action steps are shared across chapters, so one record moves all of them. For example,
     * flame_charged appears in flame_vessel and giant_fireball, and special_forge in
     * special_forging and the main forging chapter. life_event*3 needs three observations.
     */
    private static final List<DaoGuidanceContent.Chapter> CHAPTERS = List.of(
            DaoGuidanceContent.Chapter.of("weapon_growth", true, "read", "restriction_added", "restriction_cycle", "read"),
            DaoGuidanceContent.Chapter.of("weapon_trial", true, "weapon_trial_started", "weapon_trial_held", "read"),
            DaoGuidanceContent.Chapter.of("weapon_shards", true, "shard_obtained", "shards_complete", "reforge_ready", "read"),
            DaoGuidanceContent.Chapter.of("flame_vessel", true, "vessel_obtained", "flame_captured", "read", "flame_charged"),
            DaoGuidanceContent.Chapter.of("giant_fireball", true, "flame_charged", "read"),
            DaoGuidanceContent.Chapter.of("life_simulation", true, "life_started", "life_choice", "life_event*3", "read",
                    "life_settled", "life_finished"),
            DaoGuidanceContent.Chapter.of("hair_styling", true, "hair_opened", "read", "hair_saved"),
            DaoGuidanceContent.Chapter.of("accessories", true, "accessory_equipped", "read"),
            DaoGuidanceContent.Chapter.of("fortune_coin", true, "coin_equipped", "read"),
            DaoGuidanceContent.Chapter.of("shield_breaker_ring", true, "ring_triggered", "read"),
            DaoGuidanceContent.Chapter.of("blood_fang_pendant", true, "pendant_triggered", "read"),
            DaoGuidanceContent.Chapter.of("enlightenment_leaf", true, "leaf_triggered", "read"),
            DaoGuidanceContent.Chapter.of("special_forging", true, "special_forge", "read"));

    private DaoGuidanceExpansion() {
    }

    /**
     * DaoGuidanceContent's static initializer reads this list. Its ids must not repeat a main
     * chapter's id, or the lookup by id keeps only the later chapter.
     */
    public static List<DaoGuidanceContent.Chapter> chapters() {
        return CHAPTERS;
    }
}
