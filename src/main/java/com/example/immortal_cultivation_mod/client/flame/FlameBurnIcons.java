package com.example.immortal_cultivation_mod.client.flame;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Icons of the burn effects. A burn's amplifier names what burns (for a spirit-flame burn, the
 * flame's model index), so each amplifier gets its own icon:
 * textures/mob_effect/&lt;effect&gt;_&lt;amplifier&gt;.png beside the effect's registry name.
 */
public class FlameBurnIcons implements IClientMobEffectExtensions {
    /** Effect icons are 18 pixels square. */
    private static final int ICON_SIZE = 18;

    @Override
    public boolean renderInventoryIcon(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen,
            GuiGraphics guiGraphics, int x, int y, int blitOffset) {
        ResourceLocation icon = icon(instance);
        if (icon == null) {
            return false;
        }
        // The screen has already moved x in to the icon column; the icon sits 7 below the row top.
        guiGraphics.m_280163_(icon, x, y + 7, 0.0F, 0.0F, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
        return true;
    }

    @Override
    public boolean renderGuiIcon(MobEffectInstance instance, Gui gui, GuiGraphics guiGraphics, int x, int y, float z,
            float alpha) {
        ResourceLocation icon = icon(instance);
        if (icon == null) {
            return false;
        }
        // The overlay fades an icon out as the effect runs out; the icon sits 3 in from the frame.
        guiGraphics.m_280246_(1.0F, 1.0F, 1.0F, alpha);
        guiGraphics.m_280163_(icon, x + 3, y + 3, 0.0F, 0.0F, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
        guiGraphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
        return true;
    }

    /** The icon for this burn, or null for an unregistered effect (the game then draws its own). */
    static ResourceLocation icon(MobEffectInstance instance) {
        ResourceLocation effect = ForgeRegistries.MOB_EFFECTS.getKey(instance.m_19544_());
        if (effect == null) {
            return null;
        }
        return new ResourceLocation(effect.m_135827_(),
                "textures/mob_effect/" + effect.m_135815_() + "_" + instance.m_19564_() + ".png");
    }
}
