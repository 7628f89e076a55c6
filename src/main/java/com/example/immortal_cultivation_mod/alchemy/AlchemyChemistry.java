package com.example.immortal_cultivation_mod.alchemy;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pill chemistry: the herbs, the formulas and how a batch brews. A formula's own herbs give its
 * own effects; extra herbs only strengthen or lengthen them. An extra herb none of whose effects
 * the pill has spoils the batch, and so do opposing elements boiling over.
 */
public final class AlchemyChemistry {
    /** Conflict past this spoils the batch: its stability falls under 50. */
    private static final double FAILURE_CONFLICT = 50;
    /** The conflict one unit of two opposing elements makes. */
    private static final double CONFLICT_PER_UNIT = 5;
    private static final Element[][] OPPOSED = {
            {Element.FIRE, Element.WATER}, {Element.FIRE, Element.ICE}, {Element.WOOD, Element.METAL},
            {Element.EARTH, Element.WIND}, {Element.LIGHT, Element.DARK}};

    /** What a pill does; each dose of it is an amount in percent and a duration in ticks. */
    public enum Effect {
        HEALTH, QI, SENSE, CULTIVATION, CULTIVATION_GAIN, EMERGENCY_REGEN, CLEAR_FIRE, DETOX,
        CLEAR_MIND, TOXICITY, NIGHT_VISION, WATER_BREATHING, IRON_BONES, MIND_SHIELD, WITHER_SHIELD,
        DEFENSE, FIRE_RESIST, COLD_RESIST, SPEED, ATTACK, FIRE_DAMAGE, NEXT_QI_SPELL, NEXT_MELEE,
        KNOCKBACK_RESIST,
        /** An herb's lengthening of a pill's timed effects; never a pill's effect itself. */
        DURATION
    }

    public enum Element {
        FIRE, WOOD, WATER, ICE, METAL, EARTH, WIND, THUNDER, DARK, LIGHT
    }

    public enum Trait {
        /** The herb's effect values multiply the pill's matching effects by that percent. */
        AMPLIFYING
    }

    /** An amount in percent (a chance for the effects that roll) over ticks; 0 ticks is at once. */
    public record Dose(double amount, int ticks) {
    }

    /**
     * A pill recipe: the herbs it takes, its effects, how many of one herb a batch may take above
     * the recipe (maxExtra), the pills a batch gives, and the realm tier it belongs to (0 is Qi
     * Refining).
     */
    public record Formula(String id, Map<String, Integer> required, Map<Effect, Dose> effects, int maxExtra,
            int yield_2, int tier) {
    }

    /**
     * A brewed batch: its formula, pill count, the elements of its herbs, the effects, its
     * stability (100 less the conflict), conflict, grade, and whether it spoiled.
     */
    public record Batch(String formula, int count, Map<Element, Double> elements, Map<Effect, Dose> effects,
            double stability, double conflict, String grade, boolean failed) {
    }

    /**
     * An herb: its elements, what one extra herb adds to a pill's effects (DURATION: the share it
     * lengthens them by), the weight its elements carry, the conflict it calms, and its traits.
     */
    public record Plant(Map<Element, Double> elements, Map<Effect, Double> effects, double strength,
            double stability, Set<Trait> traits) {
    }

    /** Every herb by its item id. */
    public static final Map<String, Plant> PLANTS = plants();

    public static final List<Formula> FORMULAS = List.of(
            formula("huichun", Map.of("xueteng_vine", 2, "ninglu_zhi", 1), 5, 0,
                    Map.of(Effect.HEALTH, new Dose(6, 120))),
            formula("huiling", Map.of("lingquan_leaf", 3), 5, 0, Map.of(Effect.QI, new Dose(5, 200))),
            formula("qingling", Map.of("qingling_grass", 3, "ninglu_zhi", 1), 5, 0,
                    Map.of(Effect.CULTIVATION, new Dose(0.1, 0), Effect.QI, new Dose(3, 200))),
            formula("yangshen", Map.of("anshen_orchid", 3), 5, 0, Map.of(Effect.SENSE, new Dose(5, 200))),
            formula("juling", Map.of("qingling_grass", 2, "lingquan_leaf", 2), 6, 1,
                    Map.of(Effect.CULTIVATION_GAIN, new Dose(10, 2400))),
            formula("mingmu", Map.of("anshen_orchid", 2, "ningling_flower", 1), 5, 0,
                    Map.of(Effect.NIGHT_VISION, new Dose(100, 3600))),
            formula("bishui", Map.of("lingquan_leaf", 2, "xuanbing_lotus", 1), 5, 0,
                    Map.of(Effect.WATER_BREATHING, new Dose(100, 3600))),
            formula("dingshen", Map.of("anshen_orchid", 2, "harmonizing_herb", 1), 5, 1,
                    Map.of(Effect.MIND_SHIELD, new Dose(100, 1200))),
            formula("bixie", Map.of("bixie_mugwort", 3), 5, 1, Map.of(Effect.WITHER_SHIELD, new Dose(100, 1200))),
            formula("tiegu", Map.of("tiegu_root", 3), 5, 1, Map.of(Effect.IRON_BONES, new Dose(100, 900))),
            formula("xumai", Map.of("xueteng_vine", 2, "ninglu_zhi", 2), 5, 1,
                    Map.of(Effect.EMERGENCY_REGEN, new Dose(20, 900))),
            formula("ningqi", Map.of("lingquan_leaf", 2, "ningling_flower", 1), 5, 1,
                    Map.of(Effect.NEXT_QI_SPELL, new Dose(10, 6000))),
            formula("pozhang", Map.of("tiegu_root", 2, "chiyan_flower", 1), 5, 1,
                    Map.of(Effect.NEXT_MELEE, new Dose(25, 6000))),
            formula("chiyan", Map.of("chiyan_flower", 3), 5, 1,
                    Map.of(Effect.FIRE_DAMAGE, new Dose(15, 1200), Effect.COLD_RESIST, new Dose(20, 1200))));

    private AlchemyChemistry() {
    }

    private static Formula formula(String id, Map<String, Integer> required, int yield, int tier,
            Map<Effect, Dose> effects) {
        return new Formula(id, required, effects, 5, yield, tier);
    }

    private static Map<String, Plant> plants() {
        Map<String, Plant> plants = new LinkedHashMap<>();
        plants.put("ninglu_zhi", plant(Map.of(Element.WATER, 1.0), Map.of(Effect.HEALTH, 1.0, Effect.QI, 0.5), 1));
        plants.put("lingquan_leaf", plant(Map.of(Element.WATER, 0.5, Element.WOOD, 0.5), Map.of(Effect.QI, 1.0), 1));
        plants.put("ningling_flower", new Plant(Map.of(Element.LIGHT, 0.6, Element.WATER, 0.4),
                Map.of(Effect.QI, 25.0), 1, 0, Set.of(Trait.AMPLIFYING)));
        plants.put("catalyst_blossom", plant(Map.of(Element.WOOD, 0.5, Element.WIND, 0.5),
                Map.of(Effect.DURATION, 0.25), 0));
        plants.put("qingling_grass", plant(Map.of(Element.WOOD, 1.0),
                Map.of(Effect.QI, 0.5, Effect.CULTIVATION, 0.05), 1));
        plants.put("chiyan_flower", plant(Map.of(Element.FIRE, 1.0),
                Map.of(Effect.FIRE_DAMAGE, 5.0, Effect.COLD_RESIST, 5.0), 0));
        plants.put("xuanbing_lotus", plant(Map.of(Element.ICE, 1.0, Element.WATER, 0.5),
                Map.of(Effect.FIRE_RESIST, 5.0), 0));
        plants.put("harmonizing_herb", plant(Map.of(Element.EARTH, 0.5), Map.of(), 12));
        plants.put("anshen_orchid", plant(Map.of(Element.LIGHT, 0.5, Element.EARTH, 0.5),
                Map.of(Effect.SENSE, 1.0, Effect.MIND_SHIELD, 10.0, Effect.NIGHT_VISION, 10.0), 1));
        plants.put("xueteng_vine", plant(Map.of(Element.WOOD, 0.5, Element.FIRE, 0.5),
                Map.of(Effect.HEALTH, 1.0, Effect.EMERGENCY_REGEN, 2.0), 0));
        plants.put("tiegu_root", plant(Map.of(Element.METAL, 0.6, Element.EARTH, 0.4),
                Map.of(Effect.IRON_BONES, 10.0, Effect.NEXT_MELEE, 2.0), 0));
        plants.put("bixie_mugwort", plant(Map.of(Element.LIGHT, 0.7, Element.WIND, 0.3),
                Map.of(Effect.WITHER_SHIELD, 10.0, Effect.WATER_BREATHING, 10.0), 0));
        return Map.copyOf(plants);
    }

    private static Plant plant(Map<Element, Double> elements, Map<Effect, Double> effects, double stability) {
        return new Plant(elements, effects, 1, stability, Set.of());
    }

    /** The formula with this id; null for none. */
    public static Formula formula(String id) {
        return FORMULAS.stream().filter(formula -> formula.id().equals(id)).findFirst().orElse(null);
    }

    /** Whether the effect's amount is the chance it takes hold, rolled on eating. */
    public static boolean activation(Effect effect) {
        return switch (effect) {
            case CLEAR_FIRE, DETOX, CLEAR_MIND, TOXICITY, NIGHT_VISION, WATER_BREATHING, IRON_BONES,
                    MIND_SHIELD, WITHER_SHIELD -> true;
            default -> false;
        };
    }

    /** Whether the effect restores a share of a maximum: health, Qi, Thoughts or cultivation. */
    public static boolean recovery(Effect effect) {
        return switch (effect) {
            case HEALTH, QI, SENSE, CULTIVATION, EMERGENCY_REGEN -> true;
            default -> false;
        };
    }

    /** An herb's effect value in percent: its lengthening is a share, every other value is percent already. */
    public static double percentAmount(Effect effect, double value) {
        return effect == Effect.DURATION ? value * 100 : value;
    }

    /**
     * Whether the herbs make the formula: each of its herbs at least at its count, and no herb more
     * than maxExtra above what the formula takes.
     */
    public static boolean matches(Formula formula, Map<String, Integer> herbs) {
        for (Map.Entry<String, Integer> entry : formula.required().entrySet()) {
            if (herbs.getOrDefault(entry.getKey(), 0) < entry.getValue()) return false;
        }
        for (Map.Entry<String, Integer> entry : herbs.entrySet()) {
            int extra = entry.getValue() - formula.required().getOrDefault(entry.getKey(), 0);
            if (extra > formula.maxExtra()) return false;
        }
        return true;
    }

    /**
     * Brews the herbs after the formula. Each herb above the formula's count adds its values to
     * the pill's matching effects (an amplifying herb multiplies them, a lengthening herb
     * stretches every timed one); its other effects are ignored, but an herb with effects none
     * of which the pill has spoils the batch. Opposing elements make conflict, which each herb's
     * stability calms; past 50 the batch spoils.
     */
    public static Batch brew(Formula formula, Map<String, Integer> herbs) {
        Map<Effect, Dose> effects = new EnumMap<>(Effect.class);
        effects.putAll(formula.effects());
        Map<Element, Double> elements = new EnumMap<>(Element.class);
        double calm = 0;
        boolean spoiled = false;
        double stretch = 1;
        Map<Effect, Double> factors = new EnumMap<>(Effect.class);
        for (Map.Entry<String, Integer> entry : herbs.entrySet()) {
            Plant plant = PLANTS.get(entry.getKey());
            if (plant == null || entry.getValue() <= 0) continue;
            int count = entry.getValue();
            plant.elements().forEach((element, value) ->
                    elements.merge(element, value * plant.strength() * count, Double::sum));
            calm += plant.stability() * count;
            int extra = count - formula.required().getOrDefault(entry.getKey(), 0);
            if (extra <= 0) continue;
            boolean applies = false;
            for (Map.Entry<Effect, Double> effect : plant.effects().entrySet()) {
                Effect key = effect.getKey();
                if (key == Effect.DURATION && effects.values().stream().anyMatch(dose -> dose.ticks() > 0)) {
                    stretch += effect.getValue() * extra;
                    applies = true;
                } else if (effects.containsKey(key) && plant.traits().contains(Trait.AMPLIFYING)) {
                    factors.merge(key, effect.getValue() / 100 * extra, Double::sum);
                    applies = true;
                } else if (effects.containsKey(key)) {
                    Dose dose = effects.get(key);
                    effects.put(key, new Dose(dose.amount() + effect.getValue() * extra, dose.ticks()));
                    applies = true;
                }
            }
            spoiled |= !applies && !plant.effects().isEmpty();
        }
        double finalStretch = stretch;
        effects.replaceAll((effect, dose) -> new Dose(dose.amount() * (1 + factors.getOrDefault(effect, 0.0)),
                (int) Math.round(dose.ticks() * finalStretch)));
        double conflict = 0;
        for (Element[] pair : OPPOSED) {
            conflict += Math.min(elements.getOrDefault(pair[0], 0.0), elements.getOrDefault(pair[1], 0.0))
                    * CONFLICT_PER_UNIT;
        }
        conflict = Math.max(0, conflict - calm);
        double stability = Math.max(0, 100 - conflict);
        boolean failed = spoiled || conflict > FAILURE_CONFLICT;
        String grade = stability >= 95 ? "superior" : stability >= 75 ? "fine" : "common";
        return new Batch(formula.id(), formula.yield_2(), Map.copyOf(elements), Map.copyOf(effects), stability,
                conflict, grade, failed);
    }
}
