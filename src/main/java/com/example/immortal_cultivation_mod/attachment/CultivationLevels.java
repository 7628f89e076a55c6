package com.example.immortal_cultivation_mod.attachment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cultivation stages in ascending order: the mortal stage, then early (前期), middle (中期) and
 * late (后期) of each realm from Qi Refining to Tribulation. Half-step Golden Core (半步金丹) sits
 * between late Foundation Establishment and early Golden Core; only a failed tribulation leads
 * there, so the normal order skips it.
 */
public final class CultivationLevels {
    public static final String MORTAL = "凡人";
    public static final String HALF_STEP_JINDAN = "半步金丹";
    private static final String[] REALMS = {"练气", "筑基", "金丹", "元婴", "化神", "炼虚", "合体", "大乘", "渡劫"};
    private static final String[] PHASES = {"前期", "中期", "后期"};
    /** Lifespan in years by realm index, mortals first. */
    private static final int[] MAX_AGE = {100, 150, 300, 500, 1000, 2000, 4000, 8000, 16000, 32000};
    /** Max Qi by stage index of the normal order, mortals first. */
    private static final int[] MAX_QI = {0, 100, 200, 300, 1_000, 1_500, 2_000, 5_000, 7_500, 10_000,
            20_000, 30_000, 40_000, 80_000, 120_000, 160_000, 300_000, 450_000, 600_000,
            1_200_000, 1_800_000, 2_400_000, 5_000_000, 7_500_000, 10_000_000,
            20_000_000, 30_000_000, 40_000_000};

    /**
     * @param maxQi  the Qi a cultivator of the stage holds
     * @param maxHp  max health
     * @param maxAge lifespan in years
     * @param armor  armor points
     */
    public record LevelDef(int maxQi, int maxHp, int maxAge, int armor) {
    }

    private record Stage(int stageIndex, int realmIndex, long totalQiNeeded, String next, LevelDef def) {
    }

    private static final Map<String, Stage> STAGES = new LinkedHashMap<>();

    static {
        List<String> order = new ArrayList<>();
        order.add(MORTAL);
        for (String realm : REALMS) {
            for (String phase : PHASES) {
                order.add(realm + phase);
            }
        }
        // Qi needed to leave a stage doubles from 2,500 at early Qi Refining, so late Foundation
        // Establishment needs 80,000.
        for (int i = 0; i < order.size(); i++) {
            int realm = (i + 2) / 3;
            long needed = i == 0 ? 1_000L : 2_500L << (i - 1);
            String next = order.get(Math.min(i + 1, order.size() - 1));
            int stageIndex = i < 7 ? i : i + 1;
            STAGES.put(order.get(i), new Stage(stageIndex, realm, needed, next,
                    new LevelDef(MAX_QI[i], 20 + 30 * i, MAX_AGE[realm], i)));
        }
        // Half-step keeps late Foundation Establishment's stats and needs twice its Qi.
        Stage late = STAGES.get("筑基后期");
        STAGES.put(HALF_STEP_JINDAN, new Stage(7, 2, late.totalQiNeeded() * 2, "金丹前期", late.def()));
    }

    private CultivationLevels() {
    }

    private static Stage stage(String level) {
        return STAGES.getOrDefault(level, STAGES.get(MORTAL));
    }

    /**
     * Unknown names read as the mortal stage.
     */
    public static LevelDef getLevelDef(String level) {
        return stage(level).def();
    }

    /**
     * Every stage, half-step included, by ascending stage index.
     */
    public static List<String> allLevels() {
        List<String> levels = new ArrayList<>(STAGES.keySet());
        levels.sort((a, b) -> Integer.compare(getStageIndex(a), getStageIndex(b)));
        return Collections.unmodifiableList(levels);
    }

    /**
     * The stage a breakthrough leads to; the last stage leads to itself.
     */
    public static String getNextStage(String level) {
        return stage(level).next();
    }

    /**
     * 0 for mortals, 1 for Qi Refining up to 9 for Tribulation.
     */
    public static int getRealmIndex(String level) {
        return stage(level).realmIndex();
    }

    public static int getStageIndex(String level) {
        return stage(level).stageIndex();
    }

    /**
     * The cultivation progress needed to break through from the stage.
     */
    public static long getTotalQiNeeded(String level) {
        return stage(level).totalQiNeeded();
    }

    public static boolean isMortal(String level) {
        return getStageIndex(level) == 0;
    }
}
