package com.example.immortal_cultivation_mod.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A talisman, of a tier: drawn at the drawing table (COMMON) or of old make (ANCIENT). A drawn one
 * carries its quality and how it was drawn in its tag.
 */
public class TalismanItem extends Item {
    private static final String QUALITY = "TalismanQuality";
    private static final String DRAWING = "TalismanDrawing";

    /** Where a talisman comes from. */
    public enum Tier {
        COMMON, ANCIENT
    }

    /** A drawn talisman's quality, by the drawing table's weighted score. */
    public enum Quality {
        LOW, MID, HIGH, SUPREME;

        /** 0 to 3, from LOW up. */
        public int id() {
            return ordinal();
        }
    }

    private final Tier tier;

    public TalismanItem(Item.Properties properties, Tier tier) {
        super(properties);
        this.tier = tier;
    }

    public Tier tier() {
        return tier;
    }

    public static void setQuality(ItemStack stack, Quality quality) {
        stack.m_41784_().m_128405_(QUALITY, quality.id());
    }

    /**
     * Records how the talisman was drawn: its recipe, the paper's and ink's qualities, the drawing's
     * accuracy, the Qi control and the weighted score, each 0 to 100.
     */
    public static void setDrawingData(ItemStack stack, String recipeId, int paperQuality, int inkQuality,
            int drawingQuality, int qiControl, int score) {
        CompoundTag drawing = new CompoundTag();
        drawing.m_128359_("Recipe", recipeId);
        drawing.m_128405_("Paper", paperQuality);
        drawing.m_128405_("Ink", inkQuality);
        drawing.m_128405_("Drawing", drawingQuality);
        drawing.m_128405_("QiControl", qiControl);
        drawing.m_128405_("Score", score);
        stack.m_41784_().m_128365_(DRAWING, drawing);
    }
}
