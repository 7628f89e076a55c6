// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

public interface HolderLookup<T> extends HolderGetter<T> {
    interface RegistryLookup<T> extends HolderLookup<T> {
    }

    interface Provider {
        /** lookupOrThrow: the built-in registry with this key */
        @SuppressWarnings("unchecked")
        default <T> RegistryLookup<T> m_255025_(ResourceKey<? extends Registry<? extends T>> registryKey) {
            ForgeRegistry<T> registry = (ForgeRegistry<T>) ForgeRegistries.all().stream()
                    .filter(candidate -> candidate.getRegistryKey().equals(registryKey)).findFirst()
                    .orElseThrow(() -> new IllegalStateException("Missing registry: " + registryKey));
            return key -> Optional.ofNullable(registry.getValue(key.m_135782_()))
                    .map(value -> new Holder.Reference<>(key, value));
        }
    }
}
