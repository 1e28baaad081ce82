/* Stand-in for Cobblemon's battle screen: its message pane, opacity and wheel input, and the action selection on screen. */
package com.cobblemon.mod.common.client.gui.battle;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;
import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleActionSelection;
import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleGeneralActionSelection;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleMessagePane;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleOptionTile;
import com.cobblemon.mod.common.net.messages.server.battle.BattleSelectActionsPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BattleGUI extends Screen {
    /** Layout of the general menu's 2x2 option tiles: left edge, spacing, and the top row's distance from the bottom. */
    public static final int OPTION_ROOT_X = 12;
    public static final int OPTION_HORIZONTAL_SPACING = 3;
    public static final int OPTION_VERTICAL_SPACING = 3;
    /** A 10 px bottom margin, two rows of option tiles and the spacing between them. */
    public static final int OPTION_VERTICAL_OFFSET = 10 + 2 * BattleOptionTile.OPTION_HEIGHT + OPTION_VERTICAL_SPACING;

    /** Every tile activation in any battle screen, in order: "{selection class}: {tile}". */
    public static final List<String> CLICKS = new CopyOnWriteArrayList<>();

    private BattleMessagePane messagePane;
    private float opacity = 1f;
    /** Lines scrolled in the message pane by the wheel. */
    public int scrolled;
    private ClientBattleActor actor;
    private BattleActionSelection currentActionSelection;

    public BattleGUI() {
        super(Component.translatable("cobblemon.ui.battle"));
    }

    @Override
    protected void init() {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle != null) {
            messagePane = new BattleMessagePane(battle.getMessages());
            actor = findActor(battle);
            SingleActionRequest request = battle.getFirstUnansweredRequest();
            if (currentActionSelection == null && request != null) {
                changeActionSelection(deriveRootActionSelection(actor, request));
            }
        }
    }

    /** The local player's actor: the one with the player's UUID, else the actor of the pending request. */
    private static ClientBattleActor findActor(ClientBattle battle) {
        Minecraft mc = Minecraft.getInstance();
        UUID playerId = mc.player != null ? mc.player.getUUID() : null;
        for (ClientBattleSide side : List.of(battle.getSide1(), battle.getSide2())) {
            for (ClientBattleActor a : side.getActors()) {
                if (a.getUuid().equals(playerId)) {
                    return a;
                }
            }
        }
        SingleActionRequest request = battle.getFirstUnansweredRequest();
        return request != null ? request.getActivePokemon().getActor() : battle.getSide1().getActors().get(0);
    }

    public ClientBattleActor getActor() {
        return actor;
    }

    /** The selection on screen, or null while the chosen action waits for the server. */
    public BattleActionSelection getCurrentActionSelection() {
        return currentActionSelection;
    }

    public void changeActionSelection(BattleActionSelection selection) {
        this.currentActionSelection = selection;
    }

    /** The first selection for a request: the general menu (Fight, Bag, Switch, Run). */
    public BattleGeneralActionSelection deriveRootActionSelection(ClientBattleActor actor, SingleActionRequest request) {
        return new BattleGeneralActionSelection(this, request);
    }

    /** The player chose the action for the request: the menu goes away until the server asks again. */
    public void actionChosen() {
        changeActionSelection(null);
    }

    /** Answers the request with a Showdown response, sent to the server in a select-actions packet. */
    public void selectAction(SingleActionRequest request, Object response) {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle != null) {
            new BattleSelectActionsPacket(battle.getBattleId(), List.of(response)).sendToServer();
        }
        actionChosen();
    }

    /** Records that a tile of a selection was activated. */
    public static void recordClick(BattleActionSelection selection, String tile) {
        CLICKS.add(selection.getClass().getSimpleName() + ": " + tile);
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (messagePane != null) {
            messagePane.render(graphics, mouseX, mouseY, partialTick);
        }
        if (currentActionSelection != null) {
            currentActionSelection.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return currentActionSelection != null && currentActionSelection.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        scrolled += (int) Math.signum(scrollY);
        return true;
    }
}
