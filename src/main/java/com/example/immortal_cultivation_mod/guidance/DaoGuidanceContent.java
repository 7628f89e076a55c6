package com.example.immortal_cultivation_mod.guidance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Dao guidance chapters: the 18 main chapters, shown from the start, and the side chapters of
 * DaoGuidanceExpansion, kept secret until the player's gameplay touches them. Each chapter is a
 * row of objectives taken in order (the chapter lists and their steps are chosen).
 */
public final class DaoGuidanceContent {
    /**
     * One step: a reading the player acknowledges ("read:chapter:step_n"), or a gameplay action
     * (with its "guide_" prefix) that must have been observed target times.
     */
    public record Objective(String action, int target) {
        public boolean reading() {
            return action == null;
        }
    }

    public record Chapter(String id, boolean secret, List<Objective> objectives) {
        /**
         * A chapter of steps: "read" is a reading, "action*n" an action seen n times, any other
         * word an action seen once.
         */
        static Chapter of(String id, boolean secret, String... steps) {
            return new Chapter(id, secret, Arrays.stream(steps).map(step -> {
                if (step.equals("read")) {
                    return new Objective(null, 0);
                }
                String[] counted = step.split("\\*");
                return new Objective("guide_" + counted[0], counted.length > 1 ? Integer.parseInt(counted[1]) : 1);
            }).toList());
        }
    }

    private static final List<Chapter> CHAPTERS;
    private static final Map<String, Chapter> BY_ID = new LinkedHashMap<>();

    static {
        List<Chapter> all = new ArrayList<>(List.of(
                Chapter.of("awakening", false, "read", "read"),
                Chapter.of("cultivation", false, "read", "read", "read"),
                Chapter.of("breakthrough", false, "read", "read"),
                // Step 3 is a lesson put in later: an old save's index 2 and above moves up by one.
                Chapter.of("storage_equipment", false, "read", "read", "read", "read"),
                Chapter.of("spells", false, "read", "read"),
                Chapter.of("talismans", false, "read", "read"),
                // Steps 5 and 6 are lessons put in later: an old save's index 4 and above moves up by two.
                Chapter.of("forging", false, "read", "read", "read", "read", "read", "read", "special_forge"),
                Chapter.of("alchemy", false, "read", "pill_obtained", "read", "pill_used", "pill_effect"),
                Chapter.of("golden_core", false, "read", "core_failed", "read", "core_ready"),
                Chapter.of("thought_control", false, "read", "control_pressure", "thought_restored"),
                Chapter.of("spirit_flames", false, "read", "flame_seen", "read"),
                Chapter.of("formations", false, "read", "read"),
                Chapter.of("flying_boats", false, "read", "read"),
                Chapter.of("npc_cultivators", false, "read", "read"),
                Chapter.of("beasts", false, "read", "read"),
                Chapter.of("fate", false, "read", "read"),
                Chapter.of("tribulation", false, "read", "read"),
                Chapter.of("sects", false, "read", "read")));
        all.addAll(DaoGuidanceExpansion.chapters());
        for (Chapter chapter : all) {
            BY_ID.put(chapter.id(), chapter);
        }
        CHAPTERS = Collections.unmodifiableList(all);
    }

    private DaoGuidanceContent() {
    }

    public static List<Chapter> chapters() {
        return CHAPTERS;
    }

    /** The chapter of the id; null for an unknown id. */
    public static Chapter chapter(String id) {
        return BY_ID.get(id);
    }
}
