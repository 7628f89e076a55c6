package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Looks up the items the higher-weapon recipes make and the slips that teach them.
 */
public final class HigherWeaponRecipes {
    private HigherWeaponRecipes() {
    }

    /** The mod's item with this id, such as "seven_star_sword" or "seven_star_sword_yujian"; air when there is none. */
    public static Item item(String id) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("immortal_cultivation_mod", id));
        return item == null ? Items.f_41852_ : item;
    }
}
