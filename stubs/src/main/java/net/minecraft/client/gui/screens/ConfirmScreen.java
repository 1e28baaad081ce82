/* Stand-in for Minecraft's yes/no confirmation screen: a title, a message, and Yes/No buttons that answer the callback. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Has no button widgets: mouseClicked hit-tests the two 100x20 rectangles itself, and the message
 * is drawn on one line without wrapping, where Minecraft's confirmation screen wraps it.
 */
public class ConfirmScreen extends Screen {
    /** Receives the player's choice. */
    @FunctionalInterface
    public interface Callback {
        void accept(boolean confirmed);
    }

    private static final int BUTTON_WIDTH = 100;
    private static final int BUTTON_HEIGHT = 20;

    private final Callback callback;
    private final Component message;

    public ConfirmScreen(Callback callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    /** The player's choice (the Yes or No button), passed to the callback. */
    public void answer(boolean confirmed) {
        callback.accept(confirmed);
    }

    private int buttonsY() {
        return height / 6 + 96;
    }

    private int yesX() {
        return width / 2 - BUTTON_WIDTH - 5;
    }

    private int noX() {
        return width / 2 + 5;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || mouseY < buttonsY() || mouseY >= buttonsY() + BUTTON_HEIGHT) {
            return false;
        }
        if (mouseX >= yesX() && mouseX < yesX() + BUTTON_WIDTH) {
            answer(true);
            return true;
        }
        if (mouseX >= noX() && mouseX < noX() + BUTTON_WIDTH) {
            answer(false);
            return true;
        }
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(font, title, (width - font.width(title)) / 2, 70, 0xFFFFFFFF);
        graphics.drawString(font, message, (width - font.width(message)) / 2, 90, 0xFFFFFFFF);
        int textY = buttonsY() + (BUTTON_HEIGHT - font.lineHeight) / 2;
        graphics.drawString(font, "Yes", yesX() + (BUTTON_WIDTH - font.width("Yes")) / 2, textY, 0xFFFFFFFF);
        graphics.drawString(font, "No", noX() + (BUTTON_WIDTH - font.width("No")) / 2, textY, 0xFFFFFFFF);
    }
}
