/*
 * Declares the mod's block entity types and the blocks each one may attach to. Each type is built
 * by a supplier that calls get() on ModBlocks entries, so it runs only once Forge has filled the
 * block registry, and register(modBus) must run for any type to exist. The scroll and flame types
 * gather their blocks from the collections in ModBlocks, so adding a realm or a special flame kind
 * needs no change here.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.flame.SpiritFlameBlockEntity;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouCoreBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's block entity types. Each entry comes in with its class.
 */
public final class ModBlockEntities {
    /**
     * Must stay above the fields that follow, which queue their suppliers into it as the class
     * initialises; nothing is built until register hands it to the mod bus.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "immortal_cultivation_mod");

    /** One type for the cores of every tier. */
    public static final RegistryObject<BlockEntityType<LingzhouCoreBlockEntity>> LINGZHOU_CORE =
            BLOCK_ENTITY_TYPES.register("lingzhou_core", () -> BlockEntityType.Builder.m_155273_(LingzhouCoreBlockEntity::new,
                    ModBlocks.LINGZHOU_CORE_LOW.get(), ModBlocks.LINGZHOU_CORE_MEDIUM.get(),
                    ModBlocks.LINGZHOU_CORE_HIGH.get(), ModBlocks.LINGZHOU_CORE_SECT.get()).m_58966_(null));

    /** The animated models that are not dings: the material rocks and the realm scrolls. */
    public static final RegistryObject<BlockEntityType<GeoRockBlockEntity>> GEO_ROCK = BLOCK_ENTITY_TYPES.register("geo_rock",
            () -> {
                // A mutable copy, since List.of cannot grow and the scrolls are appended next.
                List<Block> blocks = new ArrayList<>(List.of(ModBlocks.CHITONG_SUI.get(), ModBlocks.YUNWEN_SILVER_CRYSTAL.get()));
                // Each realm scroll block joins the two rocks under this one type.
                ModBlocks.REALM_SPELL_SCROLLS.forEach(scroll -> blocks.add(scroll.get()));
                return BlockEntityType.Builder.m_155273_(GeoRockBlockEntity::new, blocks.toArray(Block[]::new)).m_58966_(null);
            });
    /**
     * All three dings share one type, so DingBlockEntity serves each of them.
     */
    public static final RegistryObject<BlockEntityType<DingBlockEntity>> DING = BLOCK_ENTITY_TYPES.register("ding",
            () -> BlockEntityType.Builder.m_155273_(DingBlockEntity::new, ModBlocks.CU_TIE_XIAODING.get(),
                    ModBlocks.QINGTONG_YINHUO_DING.get(), ModBlocks.CHI_JIN_SANYANG_DING.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<RestrictionTableBlockEntity>> RESTRICTION_TABLE = BLOCK_ENTITY_TYPES.register(
            "restriction_table", () -> BlockEntityType.Builder.m_155273_(RestrictionTableBlockEntity::new,
                    ModBlocks.RESTRICTION_TABLE.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<TalismanDrawingTableBlockEntity>> TALISMAN_DRAWING_TABLE =
            BLOCK_ENTITY_TYPES.register("talisman_drawing_table", () -> BlockEntityType.Builder.m_155273_(
                    TalismanDrawingTableBlockEntity::new, ModBlocks.TALISMAN_DRAWING_TABLE.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<SpiritVeinCenterBlockEntity>> SPIRIT_VEIN_CENTER = BLOCK_ENTITY_TYPES.register(
            "spirit_vein_center", () -> BlockEntityType.Builder.m_155273_(SpiritVeinCenterBlockEntity::new,
                    ModBlocks.SPIRIT_VEIN_CENTER.get()).m_58966_(null));

    /** The spirit flames' lifetime, and the carrier their fire and Qi fire are drawn from. */
    public static final RegistryObject<BlockEntityType<SpiritFlameBlockEntity>> SPIRIT_FLAME = BLOCK_ENTITY_TYPES.register(
            "spirit_flame", () -> {
                // LING_FIRE is listed with the special flames, so a placed Qi fire also gets a
                // SpiritFlameBlockEntity.
                List<Block> blocks = new ArrayList<>(List.of(ModBlocks.LING_FIRE.get()));
                // SPIRIT_FLAMES holds only the special kinds, so ordinary kinds get no block here.
                ModBlocks.SPIRIT_FLAMES.values().forEach(flame -> blocks.add(flame.get()));
                return BlockEntityType.Builder.m_155273_(SpiritFlameBlockEntity::new, blocks.toArray(Block[]::new)).m_58966_(null);
            });

    private ModBlockEntities() {
    }

    public static void register(IEventBus modBus) {
        // Call once with the mod event bus; without it none of these types is registered.
        BLOCK_ENTITY_TYPES.register(modBus);
    }
}
