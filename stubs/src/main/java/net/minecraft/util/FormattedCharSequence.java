/* Stand-in for Minecraft's styled line of text, fed code point by code point. */
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);

    /** The component's text with each code point's inherited style. */
    static FormattedCharSequence of(Component component) {
        List<int[]> chars = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        flatten(component, Style.EMPTY, chars, styles);
        return new Line(chars, styles);
    }

    private static void flatten(Component component, Style parent, List<int[]> chars, List<Style> styles) {
        // Only the colour is inherited here, as this stub's Style holds nothing else; Minecraft's
        // style inheritance covers every style field.
        Style style = component.getStyle().applyTo(parent);
        component.getContents().getText().codePoints().forEach(cp -> {
            chars.add(new int[] {cp});
            styles.add(style);
        });
        for (Component sibling : component.getSiblings()) {
            flatten(sibling, style, chars, styles);
        }
    }

    /** A styled line; {@code accept} only feeds the sink. */
    final class Line implements FormattedCharSequence {
        private final List<int[]> chars;
        private final List<Style> styles;

        public Line(List<int[]> chars, List<Style> styles) {
            this.chars = chars;
            this.styles = styles;
        }

        @Override
        public boolean accept(FormattedCharSink sink) {
            for (int i = 0; i < chars.size(); i++) {
                if (!sink.accept(i, styles.get(i), chars.get(i)[0])) {
                    return false;
                }
            }
            return true;
        }

        public Line sub(int from, int to) {
            return new Line(chars.subList(from, to), styles.subList(from, to));
        }

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder();
            accept((i, s, cp) -> { out.appendCodePoint(cp); return true; });
            return out.toString();
        }
    }
}
