// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraftforge.registries;

import java.util.List;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.feature.Feature;

public final class ForgeRegistries {
    /**
     * Each of these is its own empty map in this stub, while Forge's are the game's own
     * registries.
     */
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>("item");
    public static final IForgeRegistry<Attribute> ATTRIBUTES = new ForgeRegistry<>("attribute");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>("entity_type");
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = new ForgeRegistry<>("mob_effect");
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>("block");
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = new ForgeRegistry<>("block_entity_type");
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = new ForgeRegistry<>("particle_type");
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = new ForgeRegistry<>("menu");
    public static final IForgeRegistry<Feature<?>> FEATURES = new ForgeRegistry<>("worldgen/feature");

    private ForgeRegistries() {
    }

    /** Every registry, in the order the launcher posts their RegisterEvent. */
    public static List<IForgeRegistry<?>> all() {
        // Forge has no such list and orders registry events itself.
        return List.of(ATTRIBUTES, BLOCKS, MOB_EFFECTS, ITEMS, ENTITY_TYPES, BLOCK_ENTITY_TYPES,
                PARTICLE_TYPES, MENU_TYPES, FEATURES, BuiltInRegistries.CREATIVE_MODE_TAB,
                BuiltInRegistries.STRUCTURE_PROCESSOR, BuiltInRegistries.LOOT_CONDITION_TYPE);
    }
}
