// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraftforge.registries.ForgeRegistries;

/** The registries a level reads its data-driven entries from. */
public interface RegistryAccess extends HolderLookup.Provider {
    /**
     * registryOrThrow: the built-in registry with this key; the data-driven ones (world generation
     * among them) the stand-in does not load, so asking for one throws
     */
    @SuppressWarnings("unchecked")
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return (Registry<E>) ForgeRegistries.all().stream().filter(registry -> registry.getRegistryKey().equals(key))
                .findFirst().orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
}
