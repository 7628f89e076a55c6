/*
 * Creates two deferred registers under the mod id: one for features, holding the void ruin
 * feature, and one for structure processor types, holding the solid foundation type. register
 * hooks both to the mod event bus, and neither entry exists until that call.
 * SolidFoundationProcessor reports its own type through SOLID_FOUNDATION.get().
 */
package com.example.immortal_cultivation_mod.worldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's world generation: its features, which the data pack's configured and placed features
 * and biome modifiers name, and its structure processors, which processor lists name.
 */
public final class ModWorldgen {
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(ForgeRegistries.FEATURES, "immortal_cultivation_mod");
    public static final DeferredRegister<StructureProcessorType<?>> PROCESSORS =
            DeferredRegister.create(Registries.STRUCTURE_PROCESSOR, "immortal_cultivation_mod");

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> VOID_RUIN = FEATURES.register("void_ruin",
            () -> new VoidRuinFeature(NoneFeatureConfiguration.f_67815_));
    /**
     * The outer lambda is the register's supplier; the inner one is the processor type itself,
     * which hands back SolidFoundationProcessor.CODEC.
     */
    public static final RegistryObject<StructureProcessorType<SolidFoundationProcessor>> SOLID_FOUNDATION =
            PROCESSORS.register("solid_foundation", () -> () -> SolidFoundationProcessor.CODEC);

    private ModWorldgen() {
    }

    /**
     * Call once with the mod's own bus; without it neither RegistryObject ever gets a value.
     */
    public static void register(IEventBus modBus) {
        FEATURES.register(modBus);
        PROCESSORS.register(modBus);
    }
}
