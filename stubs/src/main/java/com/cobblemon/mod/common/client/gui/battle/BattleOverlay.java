/* Stand-in for Cobblemon's battle HUD overlay: holds and draws its widgets during a battle. */
package com.cobblemon.mod.common.client.gui.battle;

import java.util.ArrayList;
import java.util.List;

import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleMessagePane;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;

public class BattleOverlay {
    public final List<Renderable> renderables = new ArrayList<>();

    /** Sets the overlay up for a battle: its message pane. */
    public BattleOverlay(ClientBattle battle) {
        addRenderableWidget(new BattleMessagePane(battle.getMessages()));
    }

    public void addRenderableWidget(Renderable widget) {
        renderables.add(widget);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }
}
