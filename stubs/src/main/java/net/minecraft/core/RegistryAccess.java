// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

/** The registries a level reads its data-driven entries from. */
public interface RegistryAccess extends HolderLookup.Provider {
    /** The data pack registries. The stand-in reads no data pack: they hold what is put in them. */
    Map<ResourceKey<?>, ForgeRegistry<?>> DATA_PACK = new ConcurrentHashMap<>();

    /** registryOrThrow: a built-in registry, else the data pack registry of that key */
    @SuppressWarnings("unchecked")
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return (Registry<E>) ForgeRegistries.all().stream().filter(registry -> registry.getRegistryKey().equals(key))
                .findFirst().map(Registry.class::cast)
                .orElseGet(() -> DATA_PACK.computeIfAbsent(key, k -> new ForgeRegistry<>(k.m_135782_().m_135815_())));
    }
}
