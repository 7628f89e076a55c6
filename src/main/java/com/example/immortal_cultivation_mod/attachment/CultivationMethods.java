package com.example.immortal_cultivation_mod.attachment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cultivation methods. A method carries a cultivator up to its limit stage; a cultivator of a
 * blood demon method may pay for spells with blood.
 */
public final class CultivationMethods {
    /**
     * @param id          the method's id
     * @param nameKey     the translation key of its name
     * @param bloodDemon  whether it is a blood demon method
     * @param limitLevel  the last stage it can carry a cultivator to
     */
    public record MethodDef(String id, String nameKey, boolean bloodDemon, String limitLevel) {
    }

    private static final Map<String, MethodDef> METHODS = new LinkedHashMap<>();

    static {
        add("clear_heart", false, "练气后期");
        add("blood_demon_jindan", true, "金丹后期");
        add("blood_demon_huashen", true, "化神后期");
        add("reincarnation_true_art", false, "渡劫后期");
        add("tuntian_demon_art", false, "渡劫后期");
        add("pokong_jue", false, "渡劫后期");
        add("changqing_jue", false, "渡劫后期");
        add("fentian_life_renewal", false, "渡劫后期");
        add("hanti_bingqin", false, "渡劫后期");
        add("cuigu_lianshen_jue", false, "渡劫后期");
        add("jiuyou_lianshi_jue", false, "渡劫后期");
        add("dari_bati_jue", false, "渡劫后期");
        add("gangting_xiaokong_lu", false, "渡劫后期");
        add("xuanyue_suifeng_jue", false, "渡劫后期");
        add("hanlan_ningyuan_jing", false, "渡劫后期");
    }

    private CultivationMethods() {
    }

    private static void add(String id, boolean bloodDemon, String limitLevel) {
        METHODS.put(id, new MethodDef(id, "method.immortal_cultivation_mod." + id, bloodDemon, limitLevel));
    }

    /**
     * Null for an unknown id.
     */
    public static MethodDef get(String id) {
        return METHODS.get(id);
    }

    public static boolean isReincarnationTrueArt(String id) {
        return "reincarnation_true_art".equals(id);
    }

    public static boolean isTuntianDemonArt(String id) {
        return "tuntian_demon_art".equals(id);
    }

    public static boolean isPokongJue(String id) {
        return "pokong_jue".equals(id);
    }

    public static boolean isChangqingJue(String id) {
        return "changqing_jue".equals(id);
    }

    public static boolean isFentianLifeRenewal(String id) {
        return "fentian_life_renewal".equals(id);
    }

    public static boolean isHantiBingqin(String id) {
        return "hanti_bingqin".equals(id);
    }

    public static boolean isCuiguLianshenJue(String id) {
        return "cuigu_lianshen_jue".equals(id);
    }

    public static boolean isJiuyouLianshiJue(String id) {
        return "jiuyou_lianshi_jue".equals(id);
    }

    public static boolean isDariBatiJue(String id) {
        return "dari_bati_jue".equals(id);
    }

    public static boolean isGangtingXiaokongLu(String id) {
        return "gangting_xiaokong_lu".equals(id);
    }

    public static boolean isXuanyueSuifengJue(String id) {
        return "xuanyue_suifeng_jue".equals(id);
    }

    public static boolean isHanlanNingyuanJing(String id) {
        return "hanlan_ningyuan_jing".equals(id);
    }
}
