// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraftforge.registries;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry: entries by id, and ids by entry. */
public class ForgeRegistry<V> implements IForgeRegistry<V>, Registry<V> {
    private final ResourceKey<?> registryKey;
    private final Map<ResourceLocation, V> entries = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new LinkedHashMap<>();

    public ForgeRegistry(String name) {
        this.registryKey = ResourceKey.m_135788_(new ResourceLocation(name));
    }

    @Override
    public ResourceKey<?> getRegistryKey() {
        return registryKey;
    }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        if (entries.containsKey(key)) {
            throw new IllegalStateException("Duplicate registration " + key + " in " + registryKey);
        }
        entries.put(key, value);
        keys.put(value, key);
    }

    /** addAlias: lookups of the first id go to the second when nothing is registered under the first */
    public void addAlias(ResourceLocation from, ResourceLocation to) {
        aliases.put(from, to);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return entries.containsKey(key);
    }

    @Override
    public V getValue(ResourceLocation key) {
        // An id with neither an entry nor an alias gives null here, even for blocks and items,
        // where Forge's registries give air instead.
        return entries.containsKey(key) || !aliases.containsKey(key) ? entries.get(key) : getValue(aliases.get(key));
    }

    @Override
    public V m_7745_(ResourceLocation key) {
        return getValue(key);
    }

    @Override
    public java.util.Iterator<V> iterator() {
        return java.util.List.copyOf(entries.values()).iterator();
    }

    @Override
    public ResourceLocation getKey(V value) {
        return keys.get(value);
    }

    @Override
    public java.util.stream.Stream<V> m_123024_() {
        return entries.values().stream();
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        // Forge returns an unmodifiable set, but this is the live key set, so removing an id from
        // it drops that entry.
        return entries.keySet();
    }

    @Override
    public Optional<Holder<V>> getHolder(V value) {
        ResourceLocation key = keys.get(value);
        return key == null ? Optional.empty() : Optional.of(new Holder.Reference<>(
                ResourceKey.<V>m_135785_(registryKey, key), value));
    }
}
