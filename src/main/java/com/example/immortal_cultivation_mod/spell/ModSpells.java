package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The spells a cultivator can learn and cast, by id. Each spell needs a stage of cultivation; its
 * element names the elements it is made of, the first being the primary one.
 */
public final class ModSpells {
    private static final String NAMESPACE_PREFIX = "immortal_cultivation_mod:";

    /**
     * @param translationKey the spell's id, which is also the key of its texts under
     *                       "spell.immortal_cultivation_mod."
     * @param name           the Chinese display name
     * @param element        the element characters, or "none" for a spell of no element
     * @param requiredLevel  the lowest stage that may learn and cast it
     */
    public record SpellDef(String translationKey, String name, String element, String requiredLevel) {
    }

    private static final Map<String, SpellDef> SPELLS = new LinkedHashMap<>();

    /**
     * Spells that need no learning: a cultivator who meets the requirement knows them. The Time
     * Domain and realm pressure are such, for their toggles check only the caster's stage, never
     * the known spells.
     */
    private static final Set<String> INNATE = Set.of("shixu_chiliu", "weiya");

    static {
        // 练气
        add("weiya", "威压", "none", "练气前期");
        add("fireball", "火球术", "火", "练气前期");
        add("ignite_flare", "引火术", "火", "练气前期");
        add("wind_blade", "风刃术", "风", "练气中期");
        add("light_beam_attack", "光球术", "光", "练气后期");
        add("yufeng_jue", "御风诀", "风", "练气后期");
        add("guanyun_shu", "观运术", "光", "练气后期");
        // 筑基
        add("zhenshan_palm", "震山掌", "土", "筑基前期");
        add("muling_shengxi", "木灵生息", "木", "筑基前期");
        add("yinfu_shu", "引福术", "光", "筑基前期");
        add("tianfeng_zhui", "天风坠", "风", "筑基中期");
        add("bihuo_jue", "避祸诀", "光", "筑基中期");
        add("sifang_jie", "四方界", "土", "筑基后期");
        add("bijie_shu", "避劫术", "光", "筑基后期");
        // 金丹
        add("yuangang_hujie", "元罡护界", "none", "金丹前期");
        add("jinhuo_xinliao", "烬火薪燎", "火", "金丹前期");
        add("lingbeng", "灵崩", "none", "金丹前期");
        add("jietian_duoyun_shu", "截天夺运术", "暗", "金丹前期");
        add("shixu_chiliu", "时序迟流", "none", "金丹后期");
        // 元婴 and above
        add("duanliu_kongdun", "断流空遁", "none", "元婴前期");
        add("pokong_jianhen", "破空剑痕", "金", "化神前期");
    }

    private ModSpells() {
    }

    private static void add(String id, String name, String element, String requiredLevel) {
        SPELLS.put(id, new SpellDef(id, name, element, requiredLevel));
    }

    /**
     * The spell of the id, read through normalizeId; null for an unknown id.
     */
    public static SpellDef get(String id) {
        return SPELLS.get(normalizeId(id));
    }

    /**
     * The canonical form of a spell id: trimmed, lower case and without the mod's namespace, so
     * " Fireball" and "immortal_cultivation_mod:fireball" both give "fireball". Null gives "".
     * An unknown id is returned in that form too.
     */
    public static String normalizeId(String id) {
        if (id == null) {
            return "";
        }
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith(NAMESPACE_PREFIX)) {
            normalized = normalized.substring(NAMESPACE_PREFIX.length());
        }
        return normalized;
    }

    /**
     * Whether the cultivator knows the spell without having learnt it: it is one of the innate
     * spells and the cultivator's stage meets its requirement.
     */
    public static boolean isInnateKnown(String spellId, ModAttachments.CultivationData data) {
        String id = normalizeId(spellId);
        return data != null && INNATE.contains(id) && meetsRequirement(data.cultivationLevel(), get(id));
    }

    /**
     * The spells the cultivator can choose to cast: those learnt, then the innate ones its stage
     * meets, then the frost glide while the cold-body method is the active one.
     */
    public static List<String> castable(ModAttachments.CultivationData data) {
        List<String> ids = new ArrayList<>(data.knownSpells());
        INNATE.stream().sorted().filter(id -> !ids.contains(id) && isInnateKnown(id, data)).forEach(ids::add);
        if (CultivationMethods.isHantiBingqin(data.activeCultivationMethod())) {
            ids.add("hanti_bingqin");
        }
        return ids;
    }

    /**
     * Whether a cultivator at the stage may learn and cast the spell; never for a null spell. An
     * unknown stage reads as mortal.
     */
    public static boolean meetsRequirement(String cultivationLevel, SpellDef spell) {
        return spell != null && CultivationLevels.getStageIndex(cultivationLevel)
                >= CultivationLevels.getStageIndex(spell.requiredLevel());
    }
}
