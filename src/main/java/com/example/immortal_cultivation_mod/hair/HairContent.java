package com.example.immortal_cultivation_mod.hair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Hair styling's entries: the styling table with its item and menu, a hair item per style (worn
 * in the Curios "hair" slot) and the ornaments (worn in "hair_accessory").
 */
public final class HairContent {
    private static final String MODID = "immortal_cultivation_mod";
    /** Styles 0 to 19; the menu takes -1 for no hair. */
    public static final int STYLES = 20;
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MODID);
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, MODID);

    public static final RegistryObject<Block> TABLE = BLOCKS.register("hair_styling_table",
            () -> new HairStylingTableBlock(BlockBehaviour.Properties.m_284310_().m_60978_(2.0F)));
    public static final RegistryObject<Item> TABLE_ITEM = ITEMS.register("hair_styling_table",
            () -> new BlockItem(TABLE.get(), new Item.Properties()));
    /** The client builds the menu on the table's position the server sends. */
    public static final RegistryObject<MenuType<HairMenu>> MENU = MENU_TYPES.register("hair_styling_table",
            () -> IForgeMenuType.create((id, inventory, buf) -> new HairMenu(id, inventory, buf.m_130135_())));
    /** The hair item of each style, by style. */
    public static final List<RegistryObject<Item>> HAIR = new ArrayList<>();
    /** The ornaments, which the table never makes: they are worn by hand. */
    public static final List<RegistryObject<Item>> ACCESSORIES = new ArrayList<>();

    static {
        for (int style = 0; style < STYLES; style++) {
            final int index = style;
            HAIR.add(ITEMS.register("hair_style_" + style, () -> new HairItem(false, index)));
        }
        for (int ornament = 0; ornament < 4; ornament++) {
            final int index = ornament;
            ACCESSORIES.add(ITEMS.register("hair_ornament_" + ornament, () -> new HairItem(true, index)));
        }
    }

    private HairContent() {
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        BLOCKS.register(modBus);
        MENU_TYPES.register(modBus);
    }
}
