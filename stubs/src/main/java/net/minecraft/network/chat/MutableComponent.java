// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;

/** Literal text or a translation key with arguments, its formats and appended siblings. */
public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<ChatFormatting> formats = new ArrayList<>();
    private final List<Component> siblings = new ArrayList<>();
    private Style style;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    String text() {
        return text;
    }

    String key() {
        return key;
    }

    Object[] args() {
        return args;
    }

    List<ChatFormatting> formats() {
        return formats;
    }

    List<Component> siblings() {
        return siblings;
    }

    /** withStyle */
    public MutableComponent m_130940_(ChatFormatting format) {
        formats.add(format);
        return this;
    }

    /** withStyle: the style the operator makes of the current one */
    public MutableComponent m_130938_(java.util.function.UnaryOperator<Style> operator) {
        style = operator.apply(m_7383_());
        return this;
    }

    /** append: literal text */
    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** The colour given last, or null. */
    public ChatFormatting color() {
        ChatFormatting color = null;
        for (ChatFormatting format : formats) {
            if (format.m_126664_()) {
                color = format;
            }
        }
        return color;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key != null ? key : text);
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text, key, args.clone());
        copy.formats.addAll(formats);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public ComponentContents m_214077_() {
        return key != null ? new TranslatableContents(key, args) : new LiteralContents(text);
    }

    @Override
    public Style m_7383_() {
        // Once a style is set through an operator, formats added later no longer change what this
        // returns, while the game merges each format into the current style.
        if (style != null) return style;
        ChatFormatting color = color();
        return new Style(color == null ? null : new TextColor(color.m_126665_()));
    }

    @Override
    public boolean equals(Object other) {
        // A style set through an operator is left out of equals and hashCode here, while the game
        // compares styles.
        return other instanceof MutableComponent component
                && Objects.equals(text, component.text) && Objects.equals(key, component.key)
                && Arrays.equals(args, component.args) && formats.equals(component.formats)
                && siblings.equals(component.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args), formats, siblings);
    }

    @Override
    public String toString() {
        return getString();
    }
}
