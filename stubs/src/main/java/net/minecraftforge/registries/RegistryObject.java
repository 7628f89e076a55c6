// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** An entry that a DeferredRegister fills when its registry's RegisterEvent is posted. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final IForgeRegistry<?> registry;
    private T value;

    RegistryObject(ResourceLocation id) {
        this(id, null);
    }

    private RegistryObject(ResourceLocation id, IForgeRegistry<?> registry) {
        this.id = id;
        this.registry = registry;
    }

    /** An object that finds its value in the registry when asked. */
    public static <T, U extends T> RegistryObject<U> create(ResourceLocation id, IForgeRegistry<T> registry) {
        return new RegistryObject<>(id, registry);
    }

    void fill(T registered) {
        value = registered;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        if (value == null && registry != null) {
            value = (T) registry.getValue(id);
        }
        if (value == null) {
            throw new NullPointerException("Registry Object not present: " + id);
        }
        return value;
    }

    public boolean isPresent() {
        return value != null || registry != null && registry.containsKey(id);
    }

    public ResourceLocation getId() {
        return id;
    }
}
