/*
 * Provides a button for the system screens that runs a supplied action when pressed and draws its
 * own textured background. The label is centered and scaled down to fit the button.
 * setScaledBounds lets a caller move and resize the button and set a visual scale, which caps how
 * large the label may be drawn.
 */
package com.example.immortal_cultivation_mod.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class SystemGuiButton extends AbstractButton {
    private final Runnable action;
    /**
     * Upper limit on the label scale, clamped by setScaledBounds to between 0.1 and 1.0.
     */
    private float visualScale = 1.0F;

    SystemGuiButton(int x, int y, int width, int height,
                    Component message, Runnable action) {
        super(x, y, width, height, message);
        this.action = action;
    }

    @Override
    public void m_5691_() {
        action.run();
    }

    /**
     * Width and height are kept at 1 pixel or more.
     */
    void setScaledBounds(int x, int y, int width, int height, float visualScale) {
        this.m_252865_(x);
        this.m_253211_(y);
        this.f_93618_ = Math.max(1, width);
        this.f_93619_ = Math.max(1, height);
        this.visualScale = Math.max(0.1F, Math.min(1.0F, visualScale));
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY,
                            float partialTick) {
        SystemGuiTextures.drawButton(graphics, this.m_252754_(), this.m_252907_(),
                this.f_93618_, this.f_93619_, this.f_93623_,
                this.m_198029_());
        int color = this.f_93623_ ? 0xff101010 : 0xff666666;
        Font font = Minecraft.m_91087_().f_91062_;
        // Shrink the label so it fits inside the button, never above the visual scale.
        int textWidth = Math.max(1, font.m_92852_(this.m_6035_()));
        // Example: a 60-pixel-wide button with a 104-pixel label gives (60-8)/104 = 0.5. The label
        // is drawn at half size unless the height fit or the visual scale is smaller.
        float widthScale = Math.max(0.1F, (this.f_93618_ - 8.0F) / textWidth);
        float heightScale = Math.max(0.1F, (this.f_93619_ - 3.0F) / font.f_92714_);
        float textScale = Math.min(visualScale, Math.min(widthScale, heightScale));
        float centerX = this.m_252754_() + this.f_93618_ / 2.0F;
        float centerY = this.m_252907_() + this.f_93619_ / 2.0F;
        // The pose is pushed, moved to the button center and scaled, so the label is drawn around
        // the origin and shrinks about the center. The pop then restores the matrix for anything
        // drawn afterwards.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX, centerY, 0.0F);
        graphics.m_280168_().m_85841_(textScale, textScale, 1.0F);
        graphics.m_280653_(font, this.m_6035_(), 0,
                -font.f_92714_ / 2, color);
        graphics.m_280168_().m_85849_();
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        this.m_168802_(output);
    }
}
