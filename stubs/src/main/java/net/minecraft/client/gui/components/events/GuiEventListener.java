/* Stand-in for Minecraft's GUI input listener: the mouse click a screen passes on to its widgets. */
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    /** A click at GUI coordinates; true if this listener handled it. */
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }
}
