// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla items this project names, under their obfuscated field names. */
public final class Items {
    /** AIR */
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    /** IRON_SWORD */
    public static final Item f_42383_ = register("iron_sword",
            new SwordItem(Tiers.IRON, 3, -2.4F, new Item.Properties()));
    /** WOODEN_SWORD */
    public static final Item f_42420_ = register("wooden_sword",
            new SwordItem(Tiers.WOOD, 3, -2.4F, new Item.Properties()));
    /** DIAMOND */
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties()));
    /** DIRT */
    public static final Item f_42329_ = register("dirt", new Item(new Item.Properties()));
    /** LANTERN */
    public static final Item f_42778_ = register("lantern", new Item(new Item.Properties()));
    /** IRON_INGOT */
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties()));
    /** COPPER_INGOT */
    public static final Item f_151052_ = register("copper_ingot", new Item(new Item.Properties()));
    /** GLASS */
    public static final Item f_41904_ = register("glass", new Item(new Item.Properties()));

    /** IRON_CHESTPLATE */
    public static final Item f_42469_ = register("iron_chestplate",
            new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    /** DIAMOND_HELMET */
    public static final Item f_42472_ = register("diamond_helmet",
            new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.HELMET, new Item.Properties()));
    /** LEATHER_LEGGINGS */
    public static final Item f_42462_ = register("leather_leggings",
            new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    /** NETHERITE_BOOTS */
    public static final Item f_42483_ = register("netherite_boots",
            new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.BOOTS, new Item.Properties()));
    /** CROSSBOW */
    public static final Item f_42717_ = register("crossbow", new CrossbowItem(new Item.Properties().m_41503_(465)));
    /** TRIDENT */
    public static final Item f_42713_ = register("trident", new TridentItem(new Item.Properties().m_41503_(250)));
    /** IRON_AXE */
    public static final Item f_42386_ = register("iron_axe",
            new AxeItem(Tiers.IRON, 6.0F, -3.1F, new Item.Properties()));
    /** APPLE */
    public static final Item f_42410_ = register("apple",
            new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(4).m_38767_())));
    /** BOW */
    public static final Item f_42411_ = register("bow", new BowItem(new Item.Properties().m_41503_(384)));
    /** ARROW */
    public static final Item f_42412_ = register("arrow", new ArrowItem(new Item.Properties()));

    /** WHITE_WOOL */
    public static final Item f_41870_ = register("white_wool", new Item(new Item.Properties()));
    /** A vanilla block item that takes no damage; only its obfuscated name is known here. */
    public static final Item f_41905_ = register("f_41905_", new Item(new Item.Properties()));

    /** TOTEM_OF_UNDYING */
    public static final Item f_42747_ = register("totem_of_undying", new Item(new Item.Properties().m_41487_(1)));

    /** STICK */
    public static final Item f_42398_ = register("stick", new Item(new Item.Properties()));
    /** GOLD_INGOT */
    public static final Item f_42417_ = register("gold_ingot", new Item(new Item.Properties()));
    /** EMERALD */
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    /** FLINT_AND_STEEL */
    public static final Item f_42409_ = register("flint_and_steel", new Item(new Item.Properties().m_41503_(64)));
    /** FIRE_CHARGE */
    public static final Item f_42613_ = register("fire_charge", new Item(new Item.Properties()));
    /** STRING */
    public static final Item f_42401_ = register("string", new Item(new Item.Properties()));
    /** LEATHER */
    public static final Item f_42454_ = register("leather", new Item(new Item.Properties()));
    /** BONE */
    public static final Item f_42500_ = register("bone", new Item(new Item.Properties()));

    private Items() {
    }

    /**
     * Each item goes into the Forge item registry when this class loads, under a bare id that
     * ResourceLocation places in the minecraft namespace, as the game's own items are. Unlike the
     * game, this stub registers the item f_41905_ under the id f_41905_ instead of its vanilla
     * name.
     */
    private static Item register(String id, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation(id), item);
        return item;
    }
}
