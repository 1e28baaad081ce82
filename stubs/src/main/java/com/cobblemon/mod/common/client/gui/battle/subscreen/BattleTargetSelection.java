/* Stand-in for Cobblemon's target menu (more than one Pokémon per side): a tile per Pokémon the move can aim at. */
package com.cobblemon.mod.common.client.gui.battle.subscreen;

import java.util.ArrayList;
import java.util.List;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleBackButton;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleWidget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;

/** The opponents' Pokémon, then the allies' (not the one acting), in one row above the back button (to the move menu). */
public class BattleTargetSelection extends BattleActionSelection {
    private final String move;
    private final List<TargetTile> tiles = new ArrayList<>();
    private final BattleBackButton backButton;

    public BattleTargetSelection(BattleGUI battleGUI, SingleActionRequest request, String move) {
        super(battleGUI, request);
        this.move = move;
        int bottomRowY = battleGUI.height - BOTTOM_MARGIN - BattleBackButton.HEIGHT;
        int y = bottomRowY - TargetTile.HEIGHT - 3;
        List<ActiveClientBattlePokemon> targets = new ArrayList<>();
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle != null) {
            boolean onSide1 = battle.getSide1().getActors().contains(battleGUI.getActor());
            ClientBattleSide own = onSide1 ? battle.getSide1() : battle.getSide2();
            ClientBattleSide opponents = onSide1 ? battle.getSide2() : battle.getSide1();
            opponents.getActiveClientBattlePokemon().forEach(targets::add);
            for (ActiveClientBattlePokemon ally : own.getActiveClientBattlePokemon()) {
                if (ally != request.getActivePokemon()) {
                    targets.add(ally);
                }
            }
        }
        for (ActiveClientBattlePokemon target : targets) {
            if (target.getBattlePokemon() != null) {
                int x = BattleGUI.OPTION_ROOT_X + tiles.size() * (TargetTile.WIDTH + 3);
                tiles.add(new TargetTile(this, target, x, y));
            }
        }
        backButton = new BattleBackButton(this, BattleGUI.OPTION_ROOT_X, bottomRowY,
                () -> battleGUI.changeActionSelection(new BattleMoveSelection(battleGUI, request)));
    }

    /** The targets, in one row. */
    public List<TargetTile> getTiles() {
        return tiles;
    }

    public BattleBackButton getBackButton() {
        return backButton;
    }

    @Override
    protected List<GuiEventListener> widgets() {
        List<GuiEventListener> widgets = new ArrayList<>(tiles);
        widgets.add(backButton);
        return widgets;
    }

    /** One Pokémon on the field; clicking it aims the chosen move at it. */
    public static class TargetTile extends BattleWidget {
        public static final int WIDTH = 90;
        public static final int HEIGHT = 26;

        private final BattleTargetSelection selection;
        private final ActiveClientBattlePokemon target;

        public TargetTile(BattleTargetSelection selection, ActiveClientBattlePokemon target, int x, int y) {
            super(x, y, WIDTH, HEIGHT);
            this.selection = selection;
            this.target = target;
        }

        private String label() {
            return target.getBattlePokemon().getDisplayName().getString();
        }

        /** Aims the move at this target (the click is recorded); the action is chosen. */
        @Override
        public void onClick() {
            BattleGUI.recordClick(selection, selection.move + " -> " + label());
            // Only the move label and target name are recorded before the choice ends; no move
            // action aimed at this target's position is handed to the GUI, as Cobblemon's target
            // tile does.
            selection.getBattleGUI().actionChosen();
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            Minecraft mc = Minecraft.getInstance();
            graphics.drawString(mc.font, label(), (int) x + 4, (int) y + (HEIGHT - mc.font.lineHeight) / 2, 0xFFFFFFFF);
        }
    }
}
