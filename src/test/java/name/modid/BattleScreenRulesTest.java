package name.modid;

import static org.junit.jupiter.api.Assertions.*;
import static standin.Host.selectedTile;

import java.util.ArrayList;
import java.util.List;

import com.cobblemon.mod.common.battles.ActorType;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleOptionTile;
import com.cobblemon.mod.common.net.messages.server.battle.BattleSelectActionsPacket;
import eu.midnightdust.midnightcontrols.client.enums.ControllerButton;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The rules the battle screen's jobs rest on. */
class BattleScreenRulesTest {

    @AfterEach
    void reset() throws Exception {
        // The same clean-up as BattleScreenTest, so no key, button or party entry carries into the
        // next test.
        new BattleScreenTest().reset();
    }

    /** The highlighted tile after each tap. */
    private static List<String> walk(Host game, KeyMapping... keys) throws InterruptedException {
        List<String> labels = new ArrayList<>();
        for (KeyMapping key : keys) {
            labels.add(selectedTile(game.tap(key)));
        }
        return labels;
    }

    @Test
    void navigationStopsAtTheEdgesOfEachGrid() throws Exception {
        Host game = BattleScreenTest.start(ActorType.NPC, true);
        var o = game.client.options;
        KeyMapping up = o.keyUp, down = o.keyDown, left = o.keyLeft, right = o.keyRight;
        // The grid is Fight Bag / Switch Run: up and left from Fight, right from Bag, down from
        // Run and left from Switch all stay put.
        assertEquals(List.of("Fight", "Fight", "Bag", "Bag", "Run", "Run", "Switch", "Switch", "Fight"),
                walk(game, up, left, right, right, down, down, left, left, up));
        game.tap(o.keyUse);  // Thunderbolt Quick Attack / Iron Tail, Back Mega Tera
        assertEquals(List.of("Thunderbolt", "Quick Attack", "Quick Attack", "Back", "Back", "Back", "Mega", "Tera",
                        "Tera", "Iron Tail", "Mega"),  // a lone bottom-left move's right is the first gimmick
                walk(game, up, right, right, down, left, down, right, right, right, up, right));
        // B returns to the general menu on Fight, where down reaches Switch.
        game.tapButton(ControllerButton.B);
        game.tap(down);
        game.tap(o.keyUse);  // Pikachu Charizard / Eevee, Back
        assertEquals(List.of("Pikachu", "Charizard", "Charizard", "Back", "Back", "Eevee", "Back", "Eevee"),
                walk(game, up, right, right, down, down, up, right, left));  // Back follows Eevee in the row order
        // B from the switch screen returns to Fight; the two uses open the moves, then
        // Thunderbolt's targets.
        game.tapButton(ControllerButton.B);
        game.tap(o.keyUse);
        game.tap(o.keyUse);  // Thunderbolt: targets Eevee Pidgey Charizard, in one row
        // All targets share one row, so up and down leave Charizard highlighted.
        assertEquals(List.of("Eevee", "Pidgey", "Charizard", "Charizard", "Charizard", "Charizard"),
                walk(game, left, right, right, right, up, down));
    }

    @Test
    void runTileIsKnownByItsTranslationKeyOrItsLabel() throws Exception {
        TestGame.setting("instantNPCForfeit", true);  // so a Run click forfeits at once in a trainer battle
        Host game = BattleScreenTest.start(ActorType.NPC, false);
        assertTrue(forfeits(game, Component.translatable("cobblemon.ui.battle.run")));
        assertTrue(forfeits(game, Component.translatable("othermod.battle.run")));  // no translation: by the key
        assertTrue(forfeits(game, Component.literal("Flee")));
        // The label match ignores case and surrounding spaces; "Running Shoes" shows that the
        // whole label must match.
        assertTrue(forfeits(game, Component.literal(" FORFEIT ")));
        assertFalse(forfeits(game, Component.translatable("cobblemon.ui.battle.switch")));
        assertFalse(forfeits(game, Component.literal("Running Shoes")));
    }

    /** Whether a click on a general-menu tile with this text forfeits instead of running the tile's own action. */
    private static boolean forfeits(Host game, Component text) {
        var menu = ((BattleGUI) game.client.screen).getCurrentActionSelection();
        boolean[] ownAction = {false};
        // The tile is placed at 12, 295 so that the click at 20, 300 lands on it.
        BattleOptionTile tile = new BattleOptionTile(menu, 12, 295, text, () -> ownAction[0] = true);
        int sent = BattleSelectActionsPacket.SENT.size();
        assertTrue(tile.mousePrimaryClicked(20, 300));
        boolean forfeited = BattleSelectActionsPacket.SENT.size() == sent + 1;
        // Exactly one of the two must happen: a forfeit packet or the tile's own action.
        assertNotEquals(forfeited, ownAction[0], text.getString());
        return forfeited;
    }

    @Test
    void aHeldInputMovesOnceAndAPressWithinTheCooldownIsIgnored() throws Exception {
        Host game = BattleScreenTest.start(ActorType.NPC, false);
        var o = game.client.options;
        game.click(20, 335);  // Pikachu Charizard / Eevee, Back
        game.pressButton(ControllerButton.DPAD_DOWN);
        game.frame();  // Pikachu -> Eevee
        Thread.sleep(Host.TAP_GAP_MILLIS);
        game.frame();  // still held after the cooldown: no second move
        game.releaseButton(ControllerButton.DPAD_DOWN);
        assertEquals("Eevee", selectedTile(game.frame()));

        game.press(o.keyDown);
        game.frame();  // Eevee -> Back
        game.release(o.keyDown);
        game.press(o.keyUp);
        game.frame();  // within 150 ms: ignored
        game.release(o.keyUp);
        // Once the gap has passed, the next tap moves again.
        Thread.sleep(Host.TAP_GAP_MILLIS);
        assertEquals("Back", selectedTile(game.frame()));
        assertEquals("Eevee", selectedTile(game.tap(o.keyUp)));
    }
}
