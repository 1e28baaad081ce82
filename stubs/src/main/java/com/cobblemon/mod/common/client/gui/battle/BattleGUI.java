/* Stand-in for Cobblemon's battle screen: its message pane, opacity and wheel input. */
package com.cobblemon.mod.common.client.gui.battle;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleMessagePane;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BattleGUI extends Screen {
    private BattleMessagePane messagePane;
    private float opacity = 1f;
    /** Lines scrolled in the message pane by the wheel. */
    public int scrolled;

    public BattleGUI() {
        super(Component.translatable("cobblemon.ui.battle"));
    }

    @Override
    protected void init() {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle != null) {
            messagePane = new BattleMessagePane(battle.getMessages());
        }
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public float getOpacity() {
        return opacity;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (messagePane != null) {
            messagePane.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        scrolled += (int) Math.signum(scrollY);
        return true;
    }
}
