// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/** A screen: its title, size and widgets. */
public abstract class Screen implements Renderable {
    /** title */
    protected final Component f_96539_;
    /** minecraft */
    protected Minecraft f_96541_;
    /** font */
    protected Font f_96547_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    /** renderables */
    protected final List<Renderable> f_169369_ = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** init: lays the screen out for the window, with its widgets anew */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        f_169369_.clear();
        children.clear();
        m_7856_();
    }

    /** setInitialFocus: the stand-in keeps no focus */
    protected void m_264313_(GuiEventListener listener) {
    }

    /** children: the widgets, in the order they were added */
    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    /** renderBackground: draws nothing */
    public void m_280273_(GuiGraphics graphics) {
    }

    /** tick */
    public void m_86600_() {
    }

    /** mouseClicked: the stand-in's widgets take no clicks */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    /** mouseDragged: the stand-in's widgets take no drags */
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    /** shouldCloseOnEsc */
    public boolean m_6913_() {
        return true;
    }

    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }

    /** init: adds the widgets */
    protected void m_7856_() {
    }

    /** addRenderableWidget */
    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        f_169369_.add(widget);
        children.add(widget);
        return widget;
    }

    /** render: the widgets, in the order they were added */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : f_169369_) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** keyPressed: Escape closes the screen */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        return false;
    }

    /** onClose: the client shows no screen from then on */
    public void m_7379_() {
        if (f_96541_ != null && f_96541_.f_91080_ == this) {
            f_96541_.f_91080_ = null;
        }
    }
}
