/*
 * Keeps a client-side draft of hair style, colour, helmet mode and a save-colour flag, seeded in
 * the constructor from the item worn in the "hair" slot. Every button except apply changes only
 * the draft. Nothing reaches the server until apply sends a HairPayload carrying the menu's
 * container id and the draft. The background is drawn from the draft each frame, so each change
 * shows at once.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.hair.HairContent;
import com.example.immortal_cultivation_mod.hair.HairData;
import com.example.immortal_cultivation_mod.hair.HairMenu;
import com.example.immortal_cultivation_mod.hair.HairPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The plain screen of the hair styling table: a draft of style, colour and helmet mode, starting
 * from the worn hair, that the apply button sends to the server's menu.
 */
public class HairStylingScreen extends AbstractContainerScreen<HairMenu> {
    private final int[] colors;
    private int style;
    private int color;
    private int helmet;
    private boolean saveColor;

    public HairStylingScreen(HairMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        ItemStack worn = HairData.equipped(inventory.f_35978_, "hair");
        // A negative style on the worn item starts the draft at 0, though the arrows can still
        // reach -1.
        style = Math.max(0, HairData.style(worn));
        color = HairData.color(worn);
        helmet = HairData.helmet(worn);
        // The palette is read once, and the button loop and the swatch loop both walk it in the
        // same order, so button i sits over swatch i.
        colors = HairData.colors(inventory.f_35978_, true);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Steps down and wraps below -1. With 5 styles, "<" from -1 goes to 4.
        button(8, 20, 20, Component.m_237113_("<"), () -> style = style <= -1 ? HairContent.STYLES - 1 : style - 1);
        // Steps up and wraps past the last style. With 5 styles, ">" from 4 goes to -1.
        button(148, 20, 20, Component.m_237113_(">"), () -> style = style >= HairContent.STYLES - 1 ? -1 : style + 1);
        for (int i = 0; i < colors.length; i++) {
            final int picked = colors[i];
            // Nine 16-wide buttons per row on an 18 pitch. Index 10 lands in column 1 of row 1, at
            // offset (26, 62).
            button(8 + i % 9 * 18, 44 + i / 9 * 18, 16, Component.m_237113_(""), () -> color = picked);
        }
        // The helmet mode cycles 0, 1, 2, 0.
        button(8, 84, 78, Component.m_237115_("screen.immortal_cultivation_mod.hair.helmet"), () -> helmet = (helmet + 1) % 3);
        button(90, 84, 78, Component.m_237115_("screen.immortal_cultivation_mod.hair.save_color"), () -> saveColor = !saveColor);
        button(48, 108, 80, Component.m_237115_("screen.immortal_cultivation_mod.hair.apply"),
                () -> PacketDistributor.sendToServer(new HairPayload(f_97732_.f_38840_, style, color, helmet, saveColor)));
    }

    private void button(int x, int y, int width, Component label, Runnable action) {
        m_142416_(new Button(f_97735_ + x, f_97736_ + y, width, 16, label, pressed -> action.run(), narration -> narration.get()) {
        });
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xFF3C3C3C);
        // The high byte is forced opaque, so the preview stays visible whatever the colour's top
        // bits are.
        graphics.m_280509_(f_97735_ + 32, f_97736_ + 20, f_97735_ + 144, f_97736_ + 36, 0xFF000000 | color);
        // The style is shown 1-based, so the -1 style reads as 0.
        graphics.m_280614_(f_96547_, Component.m_237110_("screen.immortal_cultivation_mod.hair.style", style + 1, helmet),
                f_97735_ + 36, f_97736_ + 24, 0xFFFFFF, true);
        for (int i = 0; i < colors.length; i++) {
            // Each swatch is inset 2 pixels inside its 16-wide button, from 10 to 22 against the
            // button's 8 to 24.
            graphics.m_280509_(f_97735_ + 10 + i % 9 * 18, f_97736_ + 46 + i / 9 * 18, f_97735_ + 22 + i % 9 * 18,
                    f_97736_ + 58 + i / 9 * 18, 0xFF000000 | colors[i]);
        }
    }
}
