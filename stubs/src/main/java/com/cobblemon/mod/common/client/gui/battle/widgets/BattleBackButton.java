/* Stand-in for Cobblemon's back button of the battle sub-menus: a small button that returns to the previous menu. */
package com.cobblemon.mod.common.client.gui.battle.widgets;

import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleActionSelection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;

public class BattleBackButton implements Renderable, GuiEventListener {
    public static final int WIDTH = 24;
    public static final int HEIGHT = 15;

    private final BattleActionSelection selection;
    private final float x;
    private final float y;
    private final Runnable onBack;

    public BattleBackButton(BattleActionSelection selection, float x, float y, Runnable onBack) {
        this.selection = selection;
        this.x = x;
        this.y = y;
        this.onBack = onBack;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public boolean isHovered(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + WIDTH && mouseY < y + HEIGHT;
    }

    /** Goes back (and records the click). */
    public void onClick() {
        BattleGUI.recordClick(selection, "Back");
        onBack.run();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !isHovered(mouseX, mouseY)) {
            return false;
        }
        onClick();
        return true;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        graphics.drawString(mc.font, "Back", (int) x, (int) y + (HEIGHT - mc.font.lineHeight) / 2 + 1, 0xFFFFFFFF);
    }
}
