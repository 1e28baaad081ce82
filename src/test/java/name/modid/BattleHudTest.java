/*
 * Drives a battle through the test host and reads the texts drawn each frame to check the HUD. It
 * covers the ability popup and turn counter, and the battle log widget that replaces Cobblemon's
 * message pane. It also checks that the mouse wheel scrolls the log only when the pointer is over
 * its box, and that a new battle's log starts at its newest line.
 */
package name.modid;

import static name.modid.TestGame.own;
import static name.modid.TestGame.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.cobblemon.mod.common.battles.ActorType;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleMessagePane;
import name.modid.client.battlelog.BattleLogManager;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import standin.Host;

class BattleHudTest {

    @Test
    void abilityPopupAndTurnCounterAreDrawn() throws Exception {
        Host game = TestGame.battle(ActorType.NPC, "Gary");
        game.deliver(tr("ability", own("Gary", "eevee"), Component.translatable("cobblemon.ability.adaptability")));
        game.deliver(tr("turn", 1));
        List<String> texts = game.frame().texts();
        assertTrue(texts.contains("Turn 1"), texts.toString());
        assertTrue(texts.contains("Eevee's Adaptability"), texts.toString());
    }

    @Test
    void battleLogWidgetReplacesThePaneShowsTurnsAndTakesTheWheel() throws Exception {
        Host game = TestGame.battle(ActorType.NPC, "Gary");
        game.deliver(tr("turn", 1));
        game.deliver(tr("used_move", own("Ash", "pikachu"), Component.translatable("cobblemon.move.tackle")));
        CobblemonClient.INSTANCE.getBattle().getSide2().getActors().get(0).getActivePokemon().get(0)
                .getBattlePokemon().setHpValue(75f);
        game.frame();
        GuiGraphics hud = game.frame();

        assertFalse(game.overlay.renderables.stream().anyMatch(r -> r instanceof BattleMessagePane));
        List<String> texts = hud.texts();
        // The widget wraps at 144 px, which is 150 wide less 3 px padding on each side, and trims
        // each piece, so the move line is found by its first wrapped piece.
        int go = texts.indexOf("Go! Pikachu!");
        // render starts its turn at 0, so entries logged before the turn message get no header and
        // the first turn-1 entry inserts this one; that gives the order send-out, header, move.
        int turn = texts.indexOf("─── Turn 1 ───");
        int used = texts.indexOf("Ash's Pikachu used");
        assertTrue(go >= 0 && go < turn && turn < used, texts.toString());
        assertTrue(texts.contains("↓ -25% → Eevee"), texts.toString());
        // The pane and the widget would both draw the send-out line, so finding a single copy
        // shows that only the widget drew it.
        assertEquals(1, texts.stream().filter(t -> t.equals("Go! Pikachu!")).count(), "the Cobblemon pane is not drawn");

        BattleGUI gui = (BattleGUI) game.client.screen;
        // Eight more entries push the log past its 8 visible lines and make maxScroll positive;
        // without them the wheel would be clamped to offset 0 and the texts would not change.
        for (int i = 0; i < 8; i++) {
            game.deliver(tr("used_move", own("Ash", "pikachu"), Component.translatable("cobblemon.move.growl")));
        }
        // These are window pixels, which onScroll scales into GUI coordinates before the same hit
        // test that mouseScrolled gets at 600, 325.
        game.client.mouseHandler.setPosition(1200, 650);
        List<String> before = game.frame().texts();
        game.scroll(1);
        // gui.scrolled counts wheel events that reached the battle screen, so 0 means the widget
        // consumed this one.
        assertEquals(0, gui.scrolled, "a wheel over the log is consumed");
        assertNotEquals(before, game.frame().texts(), "and scrolls the log up");
        assertTrue(gui.mouseScrolled(600, 325, 0, 1), "consumed in the battle screen too");
        assertEquals(0, gui.scrolled);
        game.client.mouseHandler.setPosition(100, 100);
        game.scroll(1);
        assertEquals(1, gui.scrolled, "elsewhere the battle screen gets it");
        assertTrue(BattleLogManager.getEntryCount() > 10);

        game = TestGame.battle(ActorType.WILD, "Wild Eevee");
        for (int i = 0; i < 10; i++) {
            game.deliver(Component.literal("Line " + i));
        }
        assertTrue(game.frame().texts().contains("Line 9"), "the next battle's log opens at its newest lines");
    }
}
