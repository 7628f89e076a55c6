// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = (ForgeRegistry<Item>) ForgeRegistries.ITEMS;
    public static final ForgeRegistry<CreativeModeTab> CREATIVE_MODE_TAB = new ForgeRegistry<>("creative_mode_tab");

    private BuiltInRegistries() {
    }
}
