/*
 * Registers five plain items under the mod's namespace through a deferred register, which fills
 * once register is called with the mod bus; isSpiritStone checks an item against the four stone
 * entries.
 */
package com.example.immortal_cultivation_mod.magicritual.item;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The spirit stones, from low to infinite, and the formation plate (zhenpan).
 */
public final class ModItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "immortal_cultivation_mod");

    public static final RegistryObject<Item> SPIRIT_STONE = ITEMS.register("spirit_stone",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> MEDIUM_SPIRIT_STONE = ITEMS.register("medium_spirit_stone",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> HIGH_SPIRIT_STONE = ITEMS.register("high_spirit_stone",
            () -> new Item(new Item.Properties()));
    /**
     * Only this stone stacks to one; the others keep the default stack size.
     */
    public static final RegistryObject<Item> INFINITE_SPIRIT_STONE = ITEMS.register("infinite_spirit_stone",
            () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> ZHENPAN = ITEMS.register("zhenpan",
            () -> new Item(new Item.Properties()));

    private ModItems() {
    }

    /**
     * Must be called once with the mod event bus during mod setup, or none of these entries are
     * registered.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    /**
     * Whether the item is one of the spirit stones, the infinite one included.
     */
    public static boolean isSpiritStone(Item item) {
        // Each get() throws if its entry is not yet registered, so this must not run before item
        // registration; the test is by identity, one comparison per stone.
        return item == SPIRIT_STONE.get() || item == MEDIUM_SPIRIT_STONE.get()
                || item == HIGH_SPIRIT_STONE.get() || item == INFINITE_SPIRIT_STONE.get();
    }
}
