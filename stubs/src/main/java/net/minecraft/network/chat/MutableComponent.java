/* Stand-in for Minecraft's mutable component: contents, a style and appended siblings. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(Style newStyle) {
        this.style = newStyle;
        return this;
    }

    /** Sets the RGB colour of this component's own text and of siblings without a colour. */
    public MutableComponent withColor(int rgb) {
        return withStyle(style.withColor(rgb));
    }

    @Override
    public String toString() {
        return getString();
    }
}
