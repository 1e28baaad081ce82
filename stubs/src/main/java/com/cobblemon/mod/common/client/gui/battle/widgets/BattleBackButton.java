/* Stand-in for Cobblemon's back button of the battle sub-menus: a small button that returns to the previous menu. */
package com.cobblemon.mod.common.client.gui.battle.widgets;

import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleActionSelection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class BattleBackButton extends BattleWidget {
    public static final int WIDTH = 24;
    public static final int HEIGHT = 15;

    private final BattleActionSelection selection;
    private final Runnable onBack;

    public BattleBackButton(BattleActionSelection selection, float x, float y, Runnable onBack) {
        super(x, y, WIDTH, HEIGHT);
        this.selection = selection;
        this.onBack = onBack;
    }

    /** Goes back (and records the click). */
    @Override
    public void onClick() {
        BattleGUI.recordClick(selection, "Back");
        onBack.run();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        graphics.drawString(mc.font, "Back", (int) x, (int) y + (HEIGHT - mc.font.lineHeight) / 2 + 1, 0xFFFFFFFF);
    }
}
