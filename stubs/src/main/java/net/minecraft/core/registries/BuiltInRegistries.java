// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = (ForgeRegistry<Item>) ForgeRegistries.ITEMS;
    /** ITEM */
    public static final Registry<Item> f_257033_ = ITEM;
    /** ENTITY_TYPE */
    public static final Registry<EntityType<?>> f_256780_ = (ForgeRegistry<EntityType<?>>) ForgeRegistries.ENTITY_TYPES;
    /** BLOCK_ENTITY_TYPE */
    public static final Registry<BlockEntityType<?>> f_257049_ =
            (ForgeRegistry<BlockEntityType<?>>) ForgeRegistries.BLOCK_ENTITY_TYPES;
    /**
     * In the game these three are built-in registries typed as Registry; here each is a new
     * ForgeRegistry that this class makes itself.
     */
    public static final ForgeRegistry<CreativeModeTab> CREATIVE_MODE_TAB = new ForgeRegistry<>("creative_mode_tab");
    public static final ForgeRegistry<StructureProcessorType<?>> STRUCTURE_PROCESSOR =
            new ForgeRegistry<>("worldgen/structure_processor");
    public static final ForgeRegistry<LootItemConditionType> LOOT_CONDITION_TYPE = new ForgeRegistry<>("loot_condition_type");

    private BuiltInRegistries() {
    }
}
