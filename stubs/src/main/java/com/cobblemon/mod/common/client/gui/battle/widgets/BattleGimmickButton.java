/* Stand-in for Cobblemon's gimmick toggle of the move menu (Mega Evolution, Terastallization): on, it shows the gimmick's move tiles. */
package com.cobblemon.mod.common.client.gui.battle.widgets;

import java.util.List;

import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleMoveSelection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public abstract class BattleGimmickButton extends BattleWidget {
    public static final int WIDTH = 20;
    public static final int HEIGHT = 15;

    private final BattleMoveSelection selection;
    private final String label;
    private final List<BattleMoveSelection.MoveTile> tiles;
    /** False while the gimmick cannot be used this turn (greyed out). */
    protected boolean active = true;
    private boolean toggled;

    protected BattleGimmickButton(BattleMoveSelection selection, String label, int x, int y,
                                  List<BattleMoveSelection.MoveTile> tiles) {
        super(x, y, WIDTH, HEIGHT);
        this.selection = selection;
        this.label = label;
        this.tiles = tiles;
    }

    /** The move tiles shown while the gimmick is on. */
    public List<BattleMoveSelection.MoveTile> getTiles() {
        return tiles;
    }

    public void setToggled(boolean toggled) {
        this.toggled = toggled;
    }

    /** Turns the gimmick on or off (the click is recorded); returns the new state. */
    public boolean toggle() {
        toggled = !toggled;
        BattleGUI.recordClick(selection, label + (toggled ? " on" : " off"));
        return toggled;
    }

    /** A click while usable toggles the gimmick through its menu. */
    @Override
    public void onClick() {
        if (active) {
            selection.toggleGimmick(this);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return active && super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        graphics.drawString(mc.font, label, (int) x, (int) y + (HEIGHT - mc.font.lineHeight) / 2 + 1, active ? 0xFFFFFFFF : 0xFF777777);
    }
}
