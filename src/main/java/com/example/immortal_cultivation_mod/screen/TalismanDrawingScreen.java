package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.block.TalismanDrawingTableBlockEntity;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.TalismanFormulaItem;
import com.example.immortal_cultivation_mod.network.TalismanPayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The plain screen of the talisman drawing table: its slots and the last result's code, accuracy
 * and quality; a button that begins drawing the recipe of the formula on the table, a canvas the
 * mouse draws its pattern on, the Qi control, a button that draws, and one that draws a mastered
 * recipe at once.
 */
public class TalismanDrawingScreen extends AbstractContainerScreen<TalismanDrawingMenu> {
    /** The canvas right of the slots, 100 by 100 as the patterns are. */
    private static final int CANVAS_X = 180;
    private static final int CANVAS_Y = 8;
    private static final int CANVAS_SIZE = 100;
    private final List<Integer> trace = new ArrayList<>();
    private String recipeId = "";
    private EditBox qiControl;

    public TalismanDrawingScreen(TalismanDrawingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = CANVAS_X + CANVAS_SIZE + 8;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        m_142416_(Button.m_253074_(Component.m_237115_("screen.immortal_cultivation_mod.talisman_drawing.begin"),
                pressed -> begin()).m_252987_(f_97735_ + 48, f_97736_ + 38, 40, 14).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.immortal_cultivation_mod.talisman_drawing.draw"),
                pressed -> draw()).m_252987_(f_97735_ + 90, f_97736_ + 38, 40, 14).m_253136_());
        qiControl = new EditBox(f_96547_, f_97735_ + 48, f_97736_ + 56, 40, 12,
                Component.m_237115_("screen.immortal_cultivation_mod.talisman_drawing.qi_control"));
        qiControl.m_94199_(3);
        qiControl.m_94153_(text -> text.matches("\\d*"));
        qiControl.m_94144_("100");
        m_142416_(qiControl);
        m_142416_(Button.m_253074_(Component.m_237115_("screen.immortal_cultivation_mod.talisman_drawing.instant"),
                pressed -> instant()).m_252987_(f_97735_ + 90, f_97736_ + 56, 40, 12).m_253136_());
    }

    /** Begins drawing the formula's recipe on a clean canvas. */
    private void begin() {
        recipeId = TalismanFormulaItem.recipeId(f_97732_.m_38853_(TalismanDrawingTableBlockEntity.FORMULA_SLOT).m_7993_());
        trace.clear();
        PacketDistributor.sendToServer(new TalismanPayloads.ServerboundBeginDrawing(recipeId));
    }

    /** Sends the drawing: the canvas's trace and the Qi control. */
    private void draw() {
        String qi = qiControl.m_94155_();
        PacketDistributor.sendToServer(new TalismanPayloads.ServerboundDraw(recipeId, List.copyOf(trace),
                qi.isEmpty() ? 0 : Integer.parseInt(qi), false));
        trace.clear();
    }

    /** Draws the formula's recipe at once, which the table allows only for a mastered one. */
    private void instant() {
        PacketDistributor.sendToServer(new TalismanPayloads.ServerboundDraw(TalismanFormulaItem.recipeId(
                f_97732_.m_38853_(TalismanDrawingTableBlockEntity.FORMULA_SLOT).m_7993_()), List.of(), 100, true));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return button == 0 && stroke(mouseX, mouseY) || super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return button == 0 && stroke(mouseX, mouseY) || super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /** Adds the point under the mouse to the trace, when it is on the canvas. */
    private boolean stroke(double mouseX, double mouseY) {
        int x = (int) mouseX - f_97735_ - CANVAS_X;
        int y = (int) mouseY - f_97736_ - CANVAS_Y;
        if (x < 0 || y < 0 || x >= CANVAS_SIZE || y >= CANVAS_SIZE) return false;
        trace.add(x * 1000 + y);
        return true;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xFF3C3C3C);
        graphics.m_280614_(f_96547_, Component.m_237110_("screen.immortal_cultivation_mod.talisman_drawing.result",
                f_97732_.result(1), f_97732_.result(2), f_97732_.result(3)), f_97735_ + 8, f_97736_ + 72, 0xFFFFFF, false);
        int left = f_97735_ + CANVAS_X;
        int top = f_97736_ + CANVAS_Y;
        graphics.m_280509_(left, top, left + CANVAS_SIZE, top + CANVAS_SIZE, 0xFFE8DCC0);
        for (int point : trace) {
            int x = left + point / 1000;
            int y = top + point % 1000;
            graphics.m_280509_(x, y, x + 1, y + 1, 0xFFB01010);
        }
    }
}
