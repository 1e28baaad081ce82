/* Stand-in for Cobblemon's option tile of the general battle menu: a labelled tile that runs its action when clicked. */
package com.cobblemon.mod.common.client.gui.battle.widgets;

import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleActionSelection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public class BattleOptionTile implements Renderable, GuiEventListener {
    public static final int OPTION_WIDTH = 90;
    public static final int OPTION_HEIGHT = 26;

    private final BattleActionSelection selection;
    private final int x;
    private final int y;
    private final Component text;
    private final Runnable onClick;

    public BattleOptionTile(BattleActionSelection selection, int x, int y, Component text, Runnable onClick) {
        this.selection = selection;
        this.x = x;
        this.y = y;
        this.text = text;
        this.onClick = onClick;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public boolean isHovered(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + OPTION_WIDTH && mouseY < y + OPTION_HEIGHT;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return button == 0 && mousePrimaryClicked(mouseX, mouseY);
    }

    /** A left click: on the tile, the tile's action runs (and the click is recorded). */
    public boolean mousePrimaryClicked(double mouseX, double mouseY) {
        if (!isHovered(mouseX, mouseY)) {
            return false;
        }
        BattleGUI.recordClick(selection, text.getString());
        onClick.run();
        return true;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        graphics.drawString(mc.font, text, x + 8, y + (OPTION_HEIGHT - mc.font.lineHeight) / 2, 0xFFFFFFFF);
    }
}
