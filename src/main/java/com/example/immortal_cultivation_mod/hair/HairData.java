package com.example.immortal_cultivation_mod.hair;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * What a player wears in the Curios "hair" and "hair_accessory" slots, what a hair item holds
 * (its colour and how it shows under a helmet) and the player's colour palette.
 */
public final class HairData {
    /** Hair colour when a hair item holds none (chosen). */
    public static final int DEFAULT_COLOR = 0x2B1B12;
    /** The table's preset colours (chosen). */
    private static final int[] PALETTE = {0x0A0A0A, 0x2B1B12, 0x3C2417, 0x6B4423, 0xA0522D, 0xD8B878, 0xEFE5C3, 0x9E9E9E};
    private static final String SAVED = "ImmortalCultivationHairColor";

    private HairData() {
    }

    /** The stack worn in the slot type's first slot; empty when none, or when the player has no such slot. */
    public static ItemStack equipped(Player player, String slot) {
        return CuriosApi.getCuriosInventory(player).resolve().flatMap(curios -> curios.getStacksHandler(slot))
                .map(handler -> handler.getStacks().getStackInSlot(0)).orElse(ItemStack.f_41583_);
    }

    /** The slot type's stacks, which may be written directly. */
    public static IItemHandlerModifiable slot(Player player, String slot) {
        return CuriosApi.getCuriosInventory(player).resolve().flatMap(curios -> curios.getStacksHandler(slot))
                .orElseThrow(() -> new IllegalStateException("No curio slot " + slot)).getStacks();
    }

    /** The hairstyle of a hair item; -1 for anything else. */
    public static int style(ItemStack stack) {
        return stack.m_41720_() instanceof HairItem hair && !hair.accessory() ? hair.index() : -1;
    }

    /** The ornament's index; -1 for anything else. */
    public static int accessory(ItemStack stack) {
        return stack.m_41720_() instanceof HairItem hair && hair.accessory() ? hair.index() : -1;
    }

    public static int color(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_("HairColor") ? tag.m_128451_("HairColor") : DEFAULT_COLOR;
    }

    /** How the hair shows with a helmet on: 0 hidden, 1 below its rim, 2 over it (chosen); 1 by default. */
    public static int helmet(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_("HairHelmet") ? tag.m_128451_("HairHelmet") : 1;
    }

    /** A hair item of the style with its colour and helmet mode. */
    static ItemStack create(int style, int color, int helmet) {
        ItemStack stack = new ItemStack(HairContent.HAIR.get(style).get());
        stack.m_41784_().m_128405_("HairColor", color);
        stack.m_41784_().m_128405_("HairHelmet", helmet);
        return stack;
    }

    /** The preset colours, after the player's saved colour (at [0]) when asked and one is saved. */
    public static int[] colors(Player player, boolean withSaved) {
        CompoundTag data = player.getPersistentData();
        if (!withSaved || !data.m_128441_(SAVED)) {
            return PALETTE.clone();
        }
        int[] colors = new int[PALETTE.length + 1];
        colors[0] = data.m_128451_(SAVED);
        System.arraycopy(PALETTE, 0, colors, 1, PALETTE.length);
        return colors;
    }

    /** Keeps the colour as the player's saved colour; only the server writes it. */
    static void saveColor(Player player, int color) {
        player.getPersistentData().m_128405_(SAVED, color);
    }
}
