/*
 * Builds the text components for spell and cultivation method descriptions shown in screens. A
 * client setting chooses between plain effect descriptions and poem-style ones. A poem key is used
 * only when the current language has it; otherwise a formatted fallback naming the spell or method
 * is returned. methodEffectKey maps a method to its special-effect translation key, and element
 * turns an element string into a component.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

public final class TechniqueDescriptions {
    private static final String SCREEN_PREFIX =
            "screen.immortal_cultivation_mod.description.";

    private TechniqueDescriptions() {
    }

    /**
     * Without the poem setting, this returns the plain description key. With the setting on, it
     * prefers the same key with ".poem" appended and otherwise fills a fallback template with the
     * spell name and its element.
     */
    public static Component spell(ModSpells.SpellDef spell) {
        String baseKey = "spell.immortal_cultivation_mod."
                + spell.translationKey() + ".description";
        if (!ClientData.chinesePoemDescriptions()) return Component.m_237115_(baseKey);
        String poemKey = baseKey + ".poem";
        if (I18n.m_118936_(poemKey)) return Component.m_237115_(poemKey);
        return Component.m_237110_(SCREEN_PREFIX + "spell_poem_fallback",
                spell.name(), element(spell.element()));
    }

    /**
     * An id with no definition gives the unknown-method text whatever the setting is.
     */
    public static Component method(String methodId) {
        CultivationMethods.MethodDef method = CultivationMethods.get(methodId);
        if (method == null)
            return Component.m_237115_("screen.immortal_cultivation_mod.unknown_method");
        if (ClientData.chinesePoemDescriptions()) {
            String poemKey = "method_poem.immortal_cultivation_mod."
                    + method.id();
            if (I18n.m_118936_(poemKey)) return Component.m_237115_(poemKey);
            return Component.m_237110_(
                    SCREEN_PREFIX + "method_poem_fallback",
                    Component.m_237115_(method.nameKey()));
        }
        // Outside poem mode, the description is the method's special-effect key. Methods with no
        // special effect all share the "none" text.
        return Component.m_237115_(methodEffectKey(methodId));
    }

    /**
     * Null, blank, "any" and "none" all map to the shared none text. Any other value is shown as
     * the raw string, untranslated.
     */
    public static Component element(String element) {
        if (element == null || element.isBlank() || "any".equals(element)
                || "none".equals(element)) {
            return Component.m_237115_(SCREEN_PREFIX + "none");
        }
        return Component.m_237113_(element);
    }

    /**
     * The checks run in order and the first match wins, so a blood demon method gets that key
     * before any later check is tried. Unknown ids and methods that match no check both return the
     * none key.
     */
    public static String methodEffectKey(String methodId) {
        CultivationMethods.MethodDef method = CultivationMethods.get(methodId);
        if (method == null) return "method_special.immortal_cultivation_mod.none";
        if (method.bloodDemon())
            return "method_special.immortal_cultivation_mod.blood_demon";
        if (CultivationMethods.isReincarnationTrueArt(methodId))
            return "method_special.immortal_cultivation_mod.reincarnation_true_art";
        if (CultivationMethods.isTuntianDemonArt(methodId))
            return "method_special.immortal_cultivation_mod.tuntian_demon_art";
        if (CultivationMethods.isPokongJue(methodId))
            return "method_special.immortal_cultivation_mod.pokong_jue";
        if (CultivationMethods.isChangqingJue(methodId))
            return "method_special.immortal_cultivation_mod.changqing_jue";
        if (CultivationMethods.isFentianLifeRenewal(methodId))
            return "method_special.immortal_cultivation_mod.fentian_life_renewal";
        if (CultivationMethods.isHantiBingqin(methodId))
            return "method_special.immortal_cultivation_mod.hanti_bingqin";
        if (CultivationMethods.isCuiguLianshenJue(methodId))
            return "method_special.immortal_cultivation_mod.cuigu_lianshen_jue";
        if (CultivationMethods.isJiuyouLianshiJue(methodId))
            return "method_special.immortal_cultivation_mod.jiuyou_lianshi_jue";
        if (CultivationMethods.isDariBatiJue(methodId))
            return "method_special.immortal_cultivation_mod.dari_bati_jue";
        if (CultivationMethods.isGangtingXiaokongLu(methodId))
            return "method_special.immortal_cultivation_mod.gangting_xiaokong_lu";
        if (CultivationMethods.isXuanyueSuifengJue(methodId))
            return "method_special.immortal_cultivation_mod.xuanyue_suifeng_jue";
        if (CultivationMethods.isHanlanNingyuanJing(methodId))
            return "method_special.immortal_cultivation_mod.hanlan_ningyuan_jing";
        return "method_special.immortal_cultivation_mod.none";
    }
}
