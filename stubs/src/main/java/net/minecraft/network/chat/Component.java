/* Stand-in for Minecraft's text component. */
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/**
 * Builds text by plain concatenation of contents and siblings, and getVisualOrderText does no
 * bidirectional reordering, unlike Minecraft's.
 */
public interface Component {

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text));
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(new TranslatableContents(key, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The rendered text: own contents, then the siblings. */
    default String getString() {
        StringBuilder out = new StringBuilder(getContents().getText());
        for (Component sibling : getSiblings()) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    /** The text as one line of styled code points. */
    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.of(this);
    }
}
