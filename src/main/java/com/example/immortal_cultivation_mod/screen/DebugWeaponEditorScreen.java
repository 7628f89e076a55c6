/*
 * Draws the debug weapon editor as a dark panel with one button per edit, and each button sends
 * only its integer id to the server's DebugWeaponEditorMenu, which turns it into the edit. The ids
 * are paired with that menu's decoding. Ids 0 and 1 move the rank and 2 repairs. Each restriction
 * type gets 10 + 2 × ordinal to add a layer and 11 + 2 × ordinal to take one off, which the menu
 * reads back as (id - 10) / 2 and the id's parity.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The plain screen of the debug weapon editor: its weapon slot, its edit buttons and the inventory. */
public class DebugWeaponEditorScreen extends AbstractContainerScreen<DebugWeaponEditorMenu> {
    public DebugWeaponEditorScreen(DebugWeaponEditorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Both rank buttons share row 0, and their ids' parity puts "+" on the left and "-" on the
        // right.
        button(0, 0, Component.m_237113_("rank +"));
        button(1, 0, Component.m_237113_("rank -"));
        button(2, 1, Component.m_237115_("screen.immortal_cultivation_mod.debug_weapon_editor.repair"));
        for (WeaponRestrictionSystem.RestrictionType type : WeaponRestrictionSystem.RestrictionType.values()) {
            Component name = Component.m_237115_("restriction.immortal_cultivation_mod." + type.id());
            // Ordinal 3 gives ids 16 and 17 on row 5; the menu reads both as type (16 - 10) / 2 =
            // (17 - 10) / 2 = 3, with even 16 adding and odd 17 removing. The name is copied
            // before each suffix is appended.
            button(10 + type.ordinal() * 2, 2 + type.ordinal(), name.m_6881_().m_7220_(Component.m_237113_(" +")));
            button(11 + type.ordinal() * 2, 2 + type.ordinal(), name.m_6881_().m_7220_(Component.m_237113_(" -")));
        }
    }

    /** A button in the row, left or right by its id, that sends its id to the server's menu. */
    private void button(int id, int row, Component label) {
        // Even ids sit at x + 48 and odd ids at x + 110, so 60-wide buttons leave a 2-pixel gap;
        // rows step 11 for 10-high buttons.
        m_142416_(new Button(f_97735_ + 48 + (id % 2 == 0 ? 0 : 62), f_97736_ + 6 + row * 11, 60, 10, label,
                pressed -> f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id), narration -> narration.get()) {
        });
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xFF3C3C3C);
    }
}
