/*
 * Holds an immutable list of attribute modifier entries, built up front with Builder or changed by
 * withModifierAdded, which returns a new record and leaves the old one as it was.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * The attribute modifiers of a stack, each with the slots it applies in.
 */
public record ItemAttributeModifiers(List<Entry> modifiers) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());

    public record Entry(Attribute attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A modifier with the same id on the same attribute is replaced.
     */
    public ItemAttributeModifiers withModifierAdded(Attribute attribute, AttributeModifier modifier,
            EquipmentSlotGroup slot) {
        List<Entry> entries = new ArrayList<>();
        for (Entry entry : modifiers) {
            // Attributes are compared by reference and modifiers by id: adding A with id1 to
            // [A/id1, B/id1] drops A/id1 and gives [B/id1, new A/id1], the new entry always last.
            if (entry.attribute() != attribute
                    || !entry.modifier().m_22209_().equals(modifier.m_22209_())) {
                entries.add(entry);
            }
        }
        entries.add(new Entry(attribute, modifier, slot));
        return new ItemAttributeModifiers(List.copyOf(entries));
    }

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        private Builder() {
        }

        /**
         * Unlike withModifierAdded, keeps duplicates of the same id.
         */
        public Builder add(Attribute attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
            entries.add(new Entry(attribute, modifier, slot));
            return this;
        }

        public ItemAttributeModifiers build() {
            // Copies the list, so adds after build leave the built record unchanged.
            return new ItemAttributeModifiers(List.copyOf(entries));
        }
    }
}
