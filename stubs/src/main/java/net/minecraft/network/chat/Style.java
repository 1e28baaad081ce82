/* Stand-in for Minecraft's text style: an optional RGB colour. */
package net.minecraft.network.chat;

public record Style(Integer color) {
    public static final Style EMPTY = new Style(null);

    public Integer getColor() {
        return color;
    }

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF);
    }

    /** This style, taking the parent's colour when it has none. */
    public Style applyTo(Style parent) {
        return color != null ? this : parent;
    }
}
