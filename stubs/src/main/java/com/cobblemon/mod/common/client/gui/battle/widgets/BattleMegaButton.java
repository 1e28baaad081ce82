/* Stand-in for Cobblemon's Mega Evolution toggle of the move menu. */
package com.cobblemon.mod.common.client.gui.battle.widgets;

import java.util.List;

import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleMoveSelection;

public class BattleMegaButton extends BattleGimmickButton {
    public BattleMegaButton(BattleMoveSelection selection, int x, int y, List<BattleMoveSelection.MoveTile> tiles) {
        super(selection, "Mega", x, y, tiles);
    }
}
