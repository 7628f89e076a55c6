package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's entity types. Each entry comes in with its class.
 */
public final class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "immortal_cultivation_mod");

    /** The ship sizes itself to its blocks; the type's size is the empty ship's. */
    public static final RegistryObject<EntityType<LingzhouShipEntity>> LINGZHOU_SHIP = ENTITY_TYPES.register("lingzhou_ship",
            () -> EntityType.Builder.<LingzhouShipEntity>m_20704_(LingzhouShipEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F).m_20702_(10).m_20712_("lingzhou_ship"));

    private ModEntities() {
    }

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
    }
}
