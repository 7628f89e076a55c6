package com.example.immortal_cultivation_mod.attachment;

import java.util.List;

/**
 * Elements of spirit roots and spells: 金 木 水 火 土, and the variant elements 雷 冰 风 光 暗.
 * An element string may name several, the first being the primary one.
 */
public final class SpiritRoots {
    private static final List<String> ELEMENTS = List.of("金", "木", "水", "火", "土", "雷", "冰", "风", "光", "暗");

    private SpiritRoots() {
    }

    /**
     * The first element named in the string; "" when it names none.
     */
    public static String primaryElement(String element) {
        if (element != null) {
            for (int i = 0; i < element.length(); i++) {
                String single = element.substring(i, i + 1);
                if (ELEMENTS.contains(single)) {
                    return single;
                }
            }
        }
        return "";
    }

    /**
     * Whether the element string names the given element.
     */
    public static boolean elementMatches(String element, String expected) {
        return element != null && ELEMENTS.contains(expected) && element.contains(expected);
    }
}
