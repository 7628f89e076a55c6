/*
 * Declares typed keys, each naming the entry that StackData reads and writes in an item stack's
 * tag; the type parameter only ties get and set to a value type.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;

public final class DataComponents {
    /**
     * StackData chooses its special handling by comparing keys with ==, so a new Key with the same
     * tag string falls through to the generic branches.
     */
    public record Key<T>(String tag) { }

    public static final Key<CustomData> CUSTOM_DATA = new Key<>("CultivationCustomData");
    public static final Key<CustomData> BLOCK_ENTITY_DATA = new Key<>("BlockEntityTag");
    public static final Key<Integer> MAX_DAMAGE = new Key<>("CultivationMaxDamage");
    public static final Key<Integer> MAX_STACK_SIZE = new Key<>("CultivationMaxStack");
    public static final Key<Integer> DAMAGE = new Key<>("Damage");
    public static final Key<Component> CUSTOM_NAME = new Key<>("CustomName");
    public static final Key<FoodProperties> FOOD = new Key<>("Food");
    public static final Key<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS =
            new Key<>("AttributeModifiers");
    public static final Key<BlockItemStateProperties> BLOCK_STATE =
            new Key<>("BlockStateTag");
    public static final Key<CustomModelData> CUSTOM_MODEL_DATA =
            new Key<>("CustomModelData");
    public static final Key<Unbreakable> UNBREAKABLE = new Key<>("Unbreakable");
    public static final Key<MapId> MAP_ID = new Key<>("map");
    public static final Key<ItemContainerContents> CONTAINER =
            new Key<>("CultivationContainer");
    /**
     * StackData has no dedicated branch for this key, so get returns the raw "Items" tag entry.
     */
    public static final Key<Object> BUNDLE_CONTENTS = new Key<>("Items");
}
