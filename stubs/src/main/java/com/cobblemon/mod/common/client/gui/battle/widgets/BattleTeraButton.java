/* Stand-in for Cobblemon's Terastallization toggle of the move menu. */
package com.cobblemon.mod.common.client.gui.battle.widgets;

import java.util.List;

import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleMoveSelection;

public class BattleTeraButton extends BattleGimmickButton {
    public BattleTeraButton(BattleMoveSelection selection, int x, int y, List<BattleMoveSelection.MoveTile> tiles) {
        super(selection, "Tera", x, y, tiles);
    }
}
