/* Stand-in for Cobblemon's general battle menu: the Fight, Bag, Switch and Run option tiles in a 2x2 grid. */
package com.cobblemon.mod.common.client.gui.battle.subscreen;

import java.util.List;

import com.cobblemon.mod.common.battles.ForfeitActionResponse;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleOptionTile;
import net.minecraft.network.chat.Component;

public class BattleGeneralActionSelection extends BattleActionSelection {
    private final List<BattleOptionTile> tiles;

    public BattleGeneralActionSelection(BattleGUI battleGUI, SingleActionRequest request) {
        super(battleGUI, request);
        this.tiles = List.of(
                tile(0, 0, "fight", () -> battleGUI.changeActionSelection(new BattleMoveSelection(battleGUI, request))),
                // No item bag in the stand-in: the click is recorded and nothing opens.
                tile(1, 0, "bag", () -> { }),
                tile(0, 1, "switch", () -> battleGUI.changeActionSelection(new BattleSwitchPokemonSelection(battleGUI, request))),
                tile(1, 1, "run", () -> battleGUI.selectAction(request, new ForfeitActionResponse())));
    }

    private BattleOptionTile tile(int column, int row, String key, Runnable action) {
        int x = BattleGUI.OPTION_ROOT_X + column * (BattleOptionTile.OPTION_WIDTH + BattleGUI.OPTION_HORIZONTAL_SPACING);
        int y = getBattleGUI().height - BattleGUI.OPTION_VERTICAL_OFFSET
                + row * (BattleOptionTile.OPTION_HEIGHT + BattleGUI.OPTION_VERTICAL_SPACING);
        Component text = Component.translatable("cobblemon.ui.battle." + key);
        return new BattleOptionTile(this, x, y, text, action);
    }

    /** Fight, Bag (top row), Switch, Run (bottom row). */
    public List<BattleOptionTile> getTiles() {
        return tiles;
    }

    @Override
    protected List<BattleOptionTile> widgets() {
        return tiles;
    }
}
