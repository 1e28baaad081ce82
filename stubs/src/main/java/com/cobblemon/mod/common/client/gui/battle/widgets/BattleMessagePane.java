/* Stand-in for Cobblemon's battle message pane: draws the last lines of the battle's message queue. */
package com.cobblemon.mod.common.client.gui.battle.widgets;

import java.util.List;

import com.cobblemon.mod.common.client.battle.ClientBattleMessageQueue;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.util.FormattedCharSequence;

public class BattleMessagePane implements Renderable {
    private final ClientBattleMessageQueue queue;
    /** Whether the pane shows its expanded (taller) form. */
    public boolean expanded;

    public BattleMessagePane(ClientBattleMessageQueue queue) {
        this.queue = queue;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderWidget(graphics, mouseX, mouseY, partialTick);
    }

    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        List<FormattedCharSequence> lines = queue.getMessages();
        int shown = expanded ? 12 : 4;
        int x = graphics.guiWidth() - 160;
        int y = graphics.guiHeight() - 10 - shown * mc.font.lineHeight;
        // Only the newest 4 or 12 lines are drawn, with no scrolling, unlike Cobblemon's pane,
        // which is a scrollable list.
        for (int i = Math.max(0, lines.size() - shown); i < lines.size(); i++) {
            graphics.drawString(mc.font, lines.get(i), x, y, 0xFFFFFFFF);
            y += mc.font.lineHeight;
        }
    }
}
