// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** A block's properties and its states, one instance per set of values. */
public final class StateDefinition<O, S> {
    private final Block owner;
    private final Map<String, Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();

    private StateDefinition(Block owner, Map<String, Property<?>> properties) {
        this.owner = owner;
        this.properties = properties;
    }

    /** getProperty */
    public Property<?> m_61081_(String name) {
        return properties.get(name);
    }

    /** any: every property at its first value */
    public BlockState m_61090_() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties.values()) values.put(property, property.m_6908_().iterator().next());
        return state(values);
    }

    BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), key -> new BlockState(owner, new LinkedHashMap<>(values)));
    }

    public static final class Builder<O, S> {
        private final Block owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(Block owner) {
            this.owner = owner;
        }

        /** add */
        public Builder<O, S> m_61104_(Property<?>... added) {
            for (Property<?> property : added) properties.put(property.m_61708_(), property);
            return this;
        }

        /** create */
        public StateDefinition<Block, BlockState> create() {
            return new StateDefinition<>(owner, properties);
        }
    }
}
