package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.lingzhou.LingzhouCoreBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's block entity types. Each entry comes in with its class.
 */
public final class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "immortal_cultivation_mod");

    /** One type for the cores of every tier. */
    public static final RegistryObject<BlockEntityType<LingzhouCoreBlockEntity>> LINGZHOU_CORE =
            BLOCK_ENTITY_TYPES.register("lingzhou_core", () -> BlockEntityType.Builder.m_155273_(LingzhouCoreBlockEntity::new,
                    ModBlocks.LINGZHOU_CORE_LOW.get(), ModBlocks.LINGZHOU_CORE_MEDIUM.get(),
                    ModBlocks.LINGZHOU_CORE_HIGH.get(), ModBlocks.LINGZHOU_CORE_SECT.get()).m_58966_(null));

    private ModBlockEntities() {
    }

    public static void register(IEventBus modBus) {
        BLOCK_ENTITY_TYPES.register(modBus);
    }
}
