// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.entity.ai.attributes;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public class AttributeModifier {
    public enum Operation {
        ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL;

        /** toValue */
        public int m_22235_() {
            return ordinal();
        }

        /** fromValue */
        public static Operation m_22236_(int value) {
            if (value < 0 || value >= values().length) {
                throw new IllegalArgumentException("No operation with value " + value);
            }
            return values()[value];
        }
    }

    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    public AttributeModifier(String name, double amount, Operation operation) {
        this(UUID.randomUUID(), name, amount, operation);
    }

    /** getId */
    public UUID m_22209_() {
        return id;
    }

    /** getName */
    public String m_22214_() {
        return name;
    }

    /** getAmount */
    public double m_22218_() {
        return amount;
    }

    /** getOperation */
    public Operation m_22217_() {
        return operation;
    }

    /** save */
    public CompoundTag m_22219_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", name);
        tag.m_128347_("Amount", amount);
        tag.m_128405_("Operation", operation.m_22235_());
        tag.m_128362_("UUID", id);
        return tag;
    }

    /** load: null when the tag is not a modifier */
    public static AttributeModifier m_22212_(CompoundTag tag) {
        try {
            return new AttributeModifier(tag.m_128342_("UUID"), tag.m_128461_("Name"),
                    tag.m_128459_("Amount"), Operation.m_22236_(tag.m_128451_("Operation")));
        } catch (IllegalArgumentException e) {
            // A bad operation value gives null here without a log line, whereas the game's class
            // also logs a warning before returning null.
            return null;
        }
    }

    /** Modifiers are the same when their ids are. */
    @Override
    public boolean equals(Object other) {
        return other instanceof AttributeModifier modifier && Objects.equals(id, modifier.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        // The fields have no labels here, unlike the game's class, which writes amount=,
        // operation=, name= and id=.
        return "AttributeModifier{" + amount + ", " + operation + ", " + name + ", " + id + "}";
    }
}
