// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = Objects::nonNull;
    private boolean editable = true;
    private Component hint;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** setValue: refused when the filter refuses it, cut to the maximum length otherwise */
    public void m_94144_(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        }
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setFilter */
    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    /** setMaxLength: a longer value is cut */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
        }
    }

    /** setEditable */
    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    /** setHint */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    /** setTextColor */
    public void m_94202_(int color) {
        textColor = color;
    }

    /** setTextColorUneditable */
    public void m_94205_(int color) {
        textColorUneditable = color;
    }

    /** renderWidget: the stand-in draws nothing */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
