/*
 * Lets the player send a short message through a talisman, using one text field for a target name
 * and one for the message, plus send and cancel buttons. Submitting, by button or by Enter, sends
 * the target, the text and the longRange flag to the server and then closes the screen. The flag
 * also picks the title and the range shown. Widget placement in setup and panel drawing in render
 * both derive from the same centered origin of a 300 by 146 panel.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.TalismanPayloads;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TalismanMessageScreen extends Screen {
    /**
     * Chosen at construction and passed unchanged with every message sent.
     */
    private final boolean longRange;
    private EditBox targetBox;
    private EditBox messageBox;

    public TalismanMessageScreen(boolean longRange) {
        super(Component.m_237113_(longRange ? "千里传讯符" : "传音符"));
        this.longRange = longRange;
    }

    @Override
    protected void m_7856_() {
        int panelX = this.f_96543_ / 2 - 150;
        int panelY = this.f_96544_ / 2 - 72;

        targetBox = new EditBox(this.f_96547_, panelX + 18, panelY + 34, 264, 20,
                Component.m_237113_("目标名字"));
        // Target names are capped at 16 characters and messages at 200.
        targetBox.m_94199_(16);
        targetBox.m_257771_(Component.m_237113_("目标玩家名字"));
        this.m_142416_(targetBox);

        messageBox = new EditBox(this.f_96547_, panelX + 18, panelY + 70, 264, 20,
                Component.m_237113_("传音内容"));
        messageBox.m_94199_(200);
        messageBox.m_257771_(Component.m_237113_("输入一条短消息"));
        this.m_142416_(messageBox);

        this.m_142416_(Button.m_253074_(Component.m_237113_("发送"), button -> submit())
                .m_252987_(panelX + 18, panelY + 108, 124, 20)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("取消"), button -> this.m_7379_())
                .m_252987_(panelX + 158, panelY + 108, 124, 20)
                .m_253136_());
        this.m_264313_(targetBox);
    }

    private void submit() {
        // If either field is blank or only whitespace, nothing is sent and the screen stays open.
        // When something is sent, it is the untrimmed text.
        if (targetBox.m_94155_().trim().isEmpty() || messageBox.m_94155_().trim().isEmpty()) {
            return;
        }
        PacketDistributor.sendToServer(new TalismanPayloads.ServerboundSendMessage(
                targetBox.m_94155_(), messageBox.m_94155_(), longRange));
        this.m_7379_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // GLFW 257 and 335 are Enter and keypad Enter. Both submit even while a text field has
        // focus, and returning true keeps the field from seeing them.
        if (keyCode == 257 || keyCode == 335) {
            submit();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int panelX = this.f_96543_ / 2 - 150;
        int panelY = this.f_96544_ / 2 - 72;
        graphics.m_280509_(panelX, panelY, panelX + 300, panelY + 146, 0xe015120c);
        graphics.m_280637_(panelX, panelY, 300, 146, 0xffd9b967);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, panelY + 12, 0xfff5d982);
        graphics.m_280056_(this.f_96547_, "目标", panelX + 18, panelY + 23, 0xffd8c9a2, false);
        graphics.m_280056_(this.f_96547_, "内容", panelX + 18, panelY + 59, 0xffd8c9a2, false);
        graphics.m_280137_(this.f_96547_,
                "范围：" + (longRange ? "1000" : "100") + " 格",
                this.f_96543_ / 2, panelY + 94, 0xffb9aa86);
        // Widgets are drawn after the panel so they appear on top of it.
        for (Renderable renderable : this.f_169369_) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
