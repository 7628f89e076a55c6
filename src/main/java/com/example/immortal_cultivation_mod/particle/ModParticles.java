/*
 * Collects the mod's particle types in one DeferredRegister for the mod's namespace. Each public
 * field queues one simple particle type through simple while the class initializes, twelve in all.
 * register must be given the mod event bus so the queued entries are added to the particle
 * registry. The RegistryObject fields can only be resolved after that has happened.
 */
package com.example.immortal_cultivation_mod.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's particle types. Each entry comes in with its class.
 */
public final class ModParticles {
    /**
     * Must stay declared above every field that calls simple. Static fields initialize top to
     * bottom, and simple uses PARTICLE_TYPES, which would still be null if it came later.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "immortal_cultivation_mod");
    /** The Qi of cultivation methods and spells, by their nature. */
    public static final RegistryObject<SimpleParticleType> METHOD_QI_LIGHT = simple("method_qi_light");
    public static final RegistryObject<SimpleParticleType> METHOD_QI_FIRE = simple("method_qi_fire");
    public static final RegistryObject<SimpleParticleType> METHOD_QI_EARTH = simple("method_qi_earth");
    public static final RegistryObject<SimpleParticleType> METHOD_QI_WIND = simple("method_qi_wind");
    public static final RegistryObject<SimpleParticleType> METHOD_QI_WATER = simple("method_qi_water");
    public static final RegistryObject<SimpleParticleType> METHOD_QI_BLOOD = simple("method_qi_blood");
    public static final RegistryObject<SimpleParticleType> METHOD_QI_NEUTRAL = simple("method_qi_neutral");
    public static final RegistryObject<SimpleParticleType> METHOD_QI_DARK = simple("method_qi_dark");
    /** The sun's fire of the solar body. */
    public static final RegistryObject<SimpleParticleType> SOLAR_EMBER = simple("solar_ember");
    public static final RegistryObject<SimpleParticleType> SOLAR_CORE = simple("solar_core");
    /** The flood dragon's embers and the sparks of its scales. */
    public static final RegistryObject<SimpleParticleType> DRAGON_EMBER = simple("dragon_ember");
    public static final RegistryObject<SimpleParticleType> DRAGON_SCALE_SPARK = simple("dragon_scale_spark");

    private ModParticles() {
    }

    private static RegistryObject<SimpleParticleType> simple(String name) {
        // The supplier is only called when the registry is filled, so no particle type is built at
        // class load. Each name becomes the path of the type's id within the mod's namespace.
        return PARTICLE_TYPES.register(name, () -> new SimpleParticleType(false));
    }

    /**
     * Hooks the register onto the given bus; until this runs, none of the twelve fields can be
     * resolved.
     */
    public static void register(IEventBus modBus) {
        PARTICLE_TYPES.register(modBus);
    }
}
