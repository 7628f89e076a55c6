/*
 * Builds the restriction table's screen: one button per restriction type, laid out in type order,
 * and an evolve button below them. Each click sends only the button's id, with the menu's
 * container id, to the server, which decides what the press does. Each frame the background is
 * redrawn, then each type's two counts and the item's rank and progress, all read from the menu's
 * item.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The plain screen of the restriction table: a button per restriction type lays one layer, the
 * last evolves a full tier; the item's rank and layers are listed beside them.
 */
public class RestrictionTableScreen extends AbstractContainerScreen<RestrictionTableMenu> {
    public RestrictionTableScreen(RestrictionTableMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        for (WeaponRestrictionSystem.RestrictionType type : WeaponRestrictionSystem.RestrictionType.values()) {
            button(type.ordinal(), Component.m_237115_("restriction.immortal_cultivation_mod." + type.id()));
        }
        button(RestrictionTableMenu.EVOLVE_BUTTON,
                Component.m_237115_("screen.immortal_cultivation_mod.restriction_table.evolve"));
    }

    /** A button that sends its id to the server's menu. */
    private void button(int id, Component label) {
        // Type buttons pass their ordinal as id, so the row is the ordinal. The evolve id is
        // clamped to the type count, so if EVOLVE_BUTTON is at least that count the button lands
        // on the row just below the last type. With 5 types it sits at row 5, 6 + 5 * 11 = 61
        // pixels down.
        int row = Math.min(id, WeaponRestrictionSystem.RestrictionType.values().length);
        // Rows step 11 pixels and buttons are 10 high, which leaves a one-pixel gap. A press sends
        // the id through the game's menu-button call.
        m_142416_(new Button(f_97735_ + 48, f_97736_ + 6 + row * 11, 80, 10, label,
                pressed -> f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id), narration -> narration.get()) {
        });
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xFF3C3C3C);
        for (WeaponRestrictionSystem.RestrictionType type : WeaponRestrictionSystem.RestrictionType.values()) {
            // Each type's text is drawn at y + 7, one pixel below its button's top at y + 6, as
            // "count+merged", for example "2+1".
            graphics.m_280614_(f_96547_, Component.m_237113_(WeaponRestrictionSystem.count(f_97732_.item(), type) + "+"
                    + WeaponRestrictionSystem.mergedCount(f_97732_.item(), type)), f_97735_ + 132, f_97736_ + 7 + type.ordinal() * 11,
                    0xFFFFFF, false);
        }
        // The rank line sits at a fixed y + 73, below the type rows.
        graphics.m_280614_(f_96547_, Component.m_237110_("screen.immortal_cultivation_mod.restriction_table.rank",
                WeaponRestrictionSystem.tier(f_97732_.item()), WeaponRestrictionSystem.tierProgress(f_97732_.item())),
                f_97735_ + 132, f_97736_ + 73, 0xFFFFFF, false);
    }
}
