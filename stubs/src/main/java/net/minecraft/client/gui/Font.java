// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures and wraps text. The stand-in counts every character 6 pixels wide. (The host's width and
 * split take a FormattedText, which the stand-in does not have; Component is the one kind passed.)
 */
public class Font {
    private static final int CHAR_WIDTH = 6;
    /** lineHeight */
    public final int f_92714_ = 9;

    public Font() {
    }

    /** width */
    public int m_92852_(Component text) {
        return text.getString().length() * CHAR_WIDTH;
    }

    /**
     * split: lines no wider than maxWidth, broken at the last space that fits, or mid-word where no
     * space does; a line break always ends a line.
     */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) {
                    lines.add(new Line(rest.substring(0, perLine)));
                    rest = rest.substring(perLine);
                } else {
                    lines.add(new Line(rest.substring(0, cut)));
                    rest = rest.substring(cut + 1);
                }
            }
            lines.add(new Line(rest));
        }
        return lines;
    }

    private record Line(String text) implements FormattedCharSequence {
    }
}
