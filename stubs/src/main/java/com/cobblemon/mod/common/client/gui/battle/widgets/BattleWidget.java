/* Stand-in for the common part of Cobblemon's battle menu widgets: a box at a GUI position that a left click on it activates. */
package com.cobblemon.mod.common.client.gui.battle.widgets;

import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;

public abstract class BattleWidget implements Renderable, GuiEventListener {
    protected final float x;
    protected final float y;
    private final int width;
    private final int height;

    protected BattleWidget(float x, float y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isHovered(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** What the widget does when activated (a left click on it). */
    public abstract void onClick();

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !isHovered(mouseX, mouseY)) {
            return false;
        }
        onClick();
        return true;
    }
}
