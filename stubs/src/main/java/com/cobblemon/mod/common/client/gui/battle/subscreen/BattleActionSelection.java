/* Stand-in for Cobblemon's base of the battle screen's action selections (general menu, moves, switch, targets). */
package com.cobblemon.mod.common.client.gui.battle.subscreen;

import java.util.ArrayList;
import java.util.List;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;

public abstract class BattleActionSelection {
    /** Bottom margin of the selections' lowest row, in GUI pixels. */
    protected static final int BOTTOM_MARGIN = 10;

    private final BattleGUI battleGUI;
    private final SingleActionRequest request;

    protected BattleActionSelection(BattleGUI battleGUI, SingleActionRequest request) {
        this.battleGUI = battleGUI;
        this.request = request;
    }

    public BattleGUI getBattleGUI() {
        return battleGUI;
    }

    public SingleActionRequest getRequest() {
        return request;
    }

    /** The widgets of this selection, in the order clicks are offered to them. */
    protected abstract List<? extends GuiEventListener> widgets();

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (GuiEventListener widget : widgets()) {
            if (widget instanceof Renderable renderable) {
                renderable.render(graphics, mouseX, mouseY, partialTick);
            }
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener widget : List.copyOf(widgets())) {
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    /** The local player's party, in slot order. */
    protected static List<Pokemon> party() {
        Minecraft mc = Minecraft.getInstance();
        List<Pokemon> party = new ArrayList<>();
        if (mc.player != null) {
            Cobblemon.getStorage().getParty(mc.player.getUUID(), mc.level != null ? mc.level.registryAccess() : null)
                    .forEach(party::add);
        }
        return party;
    }

    /** Back to the general menu for this request. */
    protected void backToRoot() {
        battleGUI.changeActionSelection(battleGUI.deriveRootActionSelection(battleGUI.getActor(), request));
    }
}
