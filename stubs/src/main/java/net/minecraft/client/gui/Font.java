/*
 * Stand-in for Minecraft's font: a fixed advance of 6 pixels per character, 9-pixel lines, word wrapping that keeps
 * the breaking space at the start of the next line.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** Wraps the text into lines of at most {@code maxWidth} pixels, breaking at spaces where it can. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        FormattedCharSequence.Line line = (FormattedCharSequence.Line) FormattedCharSequence.of(text);
        String plain = line.toString();
        int[] cps = plain.codePoints().toArray();
        int perLine = Math.max(1, maxWidth / ADVANCE);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start < cps.length) {
            int end = Math.min(cps.length, start + perLine);
            if (end < cps.length) {
                int space = end;
                while (space > start && cps[space] != ' ') {
                    space--;
                }
                if (space > start) {
                    end = space;
                }
            }
            lines.add(line.sub(start, end));
            start = end;
        }
        if (lines.isEmpty()) {
            lines.add(line);
        }
        return lines;
    }
}
