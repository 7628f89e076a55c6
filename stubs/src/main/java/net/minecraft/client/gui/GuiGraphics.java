// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** What screens draw with. The stand-in draws nothing; only the pose stack is kept. */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public GuiGraphics() {
    }

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }


    /** fill */
    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
    }

    /** renderOutline */
    public void m_280637_(int x, int y, int width, int height, int color) {
    }

    /** hLine */
    public void m_280656_(int minX, int maxX, int y, int color) {
    }

    /** vLine */
    public void m_280315_(int x, int minY, int maxY, int color) {
    }

    /** setColor: the colour later draws are multiplied by */
    public void m_280246_(float red, float green, float blue, float alpha) {
    }

    /** blit: the part of a texture of the given size at u, v, drawn at x, y */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    /** drawString: returns where the text would end; nothing being drawn, that is x */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return x;
    }

    /** drawString: returns where the text would end; nothing being drawn, that is x */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return x;
    }

    /** drawString: the x after the text; the stand-in draws nothing, so that is x */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return x;
    }

    /** drawCenteredString */
    public void m_280137_(Font font, String text, int x, int y, int color) {
    }

    /** drawCenteredString */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
    }
}
