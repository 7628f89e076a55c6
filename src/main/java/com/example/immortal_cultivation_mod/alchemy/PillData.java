package com.example.immortal_cultivation_mod.alchemy;

import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.item.ModItems;

import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A pill batch's data on its stacks: custom data "CultivationPill" holds its formula, the doses
 * under Effects (NAME: Amount, Ticks), the elements, stability, conflict and grade, and the
 * DoseVersion it was written in. Older versions are converted on reading, never in place.
 */
public final class PillData {
    private static final String KEY = "CultivationPill";
    private static final int DOSE_VERSION = 3;

    private PillData() {
    }

    /** The batch's pills with its data, or as many ashes when it spoiled. */
    public static ItemStack create(AlchemyChemistry.Batch batch) {
        if (batch.failed()) return new ItemStack(ModItems.ASHES.get(), batch.count());
        CompoundTag data = new CompoundTag();
        data.m_128359_("Formula", batch.formula());
        CompoundTag effects = new CompoundTag();
        for (AlchemyChemistry.Effect effect : AlchemyChemistry.Effect.values()) {
            AlchemyChemistry.Dose dose = batch.effects().get(effect);
            if (dose == null) continue;
            CompoundTag tag = new CompoundTag();
            tag.m_128347_("Amount", dose.amount());
            tag.m_128405_("Ticks", dose.ticks());
            effects.m_128365_(effect.name(), tag);
        }
        data.m_128365_("Effects", effects);
        CompoundTag elements = new CompoundTag();
        batch.elements().forEach((element, value) -> elements.m_128347_(element.name(), value));
        data.m_128365_("Elements", elements);
        data.m_128347_("Stability", batch.stability());
        data.m_128347_("Conflict", batch.conflict());
        data.m_128359_("Grade", batch.grade());
        data.m_128405_("DoseVersion", DOSE_VERSION);
        CompoundTag root = new CompoundTag();
        root.m_128365_(KEY, data);
        ItemStack stack = new ItemStack(AlchemyContent.pill(batch.formula()), batch.count());
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(root));
        return stack;
    }

    /** A copy of the pill data as stored, unconverted; empty for a stack without it. */
    public static CompoundTag raw(ItemStack stack) {
        CustomData data = StackData.get(stack, DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag().m_128469_(KEY);
    }

    /**
     * The pill's doses in the current units. Version 1 kept health in hit points of a 200-point
     * cultivator, so half of them is the percent; versions before 3 kept Qi in tenths of a percent.
     */
    public static Map<AlchemyChemistry.Effect, AlchemyChemistry.Dose> effects(ItemStack stack) {
        CompoundTag data = raw(stack);
        int version = data.m_128441_("DoseVersion") ? data.m_128451_("DoseVersion") : 1;
        CompoundTag effects = data.m_128469_("Effects");
        Map<AlchemyChemistry.Effect, AlchemyChemistry.Dose> doses = new EnumMap<>(AlchemyChemistry.Effect.class);
        for (AlchemyChemistry.Effect effect : AlchemyChemistry.Effect.values()) {
            if (!effects.m_128441_(effect.name())) continue;
            CompoundTag tag = effects.m_128469_(effect.name());
            double amount = tag.m_128459_("Amount");
            if (version < 2 && effect == AlchemyChemistry.Effect.HEALTH) amount *= 0.5;
            if (version < 3 && effect == AlchemyChemistry.Effect.QI) amount *= 0.1;
            doses.put(effect, new AlchemyChemistry.Dose(amount, tag.m_128451_("Ticks")));
        }
        return doses;
    }

    /** A line per dose of the pill. */
    public static void tooltip(ItemStack stack, List<Component> lines) {
        effects(stack).forEach((effect, dose) -> lines.add(effectLine(effect, dose)));
    }

    /** A number with at most two decimals and no trailing zeros: 6.25, 6, 0.1. */
    public static String number(double value) {
        return BigDecimal.valueOf(Math.round(value * 100) / 100.0).stripTrailingZeros().toPlainString();
    }

    /** "Effect: 6%", with the seconds of a timed dose: "Effect: 6% (6s)". */
    public static Component effectLine(AlchemyChemistry.Effect effect, AlchemyChemistry.Dose dose) {
        return Component.m_237115_("alchemy.effect." + effect.name())
                .m_130946_(": " + number(dose.amount()) + "%"
                        + (dose.ticks() > 0 ? " (" + number(dose.ticks() / 20.0) + "s)" : ""))
                .m_130940_(ChatFormatting.GREEN);
    }
}
