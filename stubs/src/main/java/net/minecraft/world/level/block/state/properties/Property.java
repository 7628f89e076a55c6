// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;
    private final List<T> values;

    protected Property(String name, Class<T> type, List<T> values) {
        this.name = name;
        this.type = type;
        this.values = List.copyOf(values);
    }

    /** getName */
    public String m_61708_() {
        return name;
    }

    /** getValueClass */
    public Class<T> m_61709_() {
        return type;
    }

    /** getPossibleValues */
    public Collection<T> m_6908_() {
        return values;
    }

    /** getName of a value */
    public String m_6940_(T value) {
        return value instanceof Enum<?> constant ? constant.name().toLowerCase(java.util.Locale.ROOT) : value.toString();
    }

    /** getValue: the value with this name */
    public Optional<T> m_6215_(String valueName) {
        return values.stream().filter(value -> m_6940_(value).equals(valueName)).findFirst();
    }

    @Override
    public String toString() {
        return name;
    }
}
