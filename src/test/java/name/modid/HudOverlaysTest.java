/*
 * Renders battle frames through Host and checks the overlays by the draw calls that GuiGraphics
 * records, each with its kind, text or texture id, position, colour and tint. Draws are found by
 * their exact text, and the side a draw belongs to is judged by its x against MID, the middle of
 * the 640-wide GUI. Each test starts a singles battle against Brock (one swaps it for a doubles
 * battle), delivers messages, then calls frame() again to see the new state. Settings, opacity and
 * pointer position carry over between tests, so reset puts them back after each one.
 */
package name.modid;

import static name.modid.TestGame.own;
import static name.modid.TestGame.stat;
import static name.modid.TestGame.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.cobblemon.mod.common.battles.ActorType;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import name.modid.client.BattleOpacityHelper;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphics.Draw;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The HUD overlays of a singles battle: Ash's Pikachu (left) against Gary's Eevee (right), GUI 640x360. */
class HudOverlaysTest {
    /**
     * Draws left of this x belong to the player's side, and draws right of it to the opponent's.
     */
    private static final int MID = 320;
    /**
     * Prefix of the mod's own icon textures; a blit draw carries the full texture id as its text.
     */
    private static final String ICON = "cobblemon-battle-extras:textures/gui/";

    @AfterEach
    void reset() throws Exception {
        TestGame.setting("statStages", true); // the settings file then holds defaults only
        // Puts the overlay opacity back to full and moves the pointer to the corner, away from
        // every tile, so a later test sees neither dimmed colours nor a hover panel.
        BattleOpacityHelper.setCurrentOpacity(1f);
        TestGame.client().client.mouseHandler.setPosition(0, 0);
    }

    /** The first draw of this text (or texture id); fails when there is none. */
    static Draw draw(GuiGraphics hud, String text) {
        // Takes the first match in draw order; the error lists every draw to show what was drawn
        // instead.
        return hud.draws.stream().filter(d -> text.equals(d.text())).findFirst()
                .orElseThrow(() -> new AssertionError(text + " not drawn: " + hud.draws));
    }

    /**
     * Counterpart of draw for absence checks: true if any draw carries this text.
     */
    static boolean drawn(GuiGraphics hud, String text) {
        return hud.draws.stream().anyMatch(d -> text.equals(d.text()));
    }

    @Test
    void statStageLinesAreDrawnUnderEachSidesPokemonUnlessTurnedOff() throws Exception {
        Host game = TestGame.battle(ActorType.NPC, "Brock");
        // Pikachu goes up two attack stages and Eevee down one defence stage, which should give an
        // up line with +2 and a down line with −1.
        game.deliver(tr("boost.sharp", own("Ash", "pikachu"), stat("attack")));
        game.deliver(tr("unboost.slight", own("Brock", "eevee"), stat("defence")));
        GuiGraphics hud = game.frame();
        Draw mine = draw(hud, "↑ ATK +2");
        Draw theirs = draw(hud, "↓ DEF -1");
        assertTrue(mine.x() < MID && theirs.x() > MID && mine.y() > 50 && theirs.y() > 50, "below the tiles (y 10-50)");
        // Turning the setting off takes effect on the next frame, with no new battle.
        TestGame.setting("statStages", false);
        hud = game.frame();
        assertFalse(drawn(hud, "↑ ATK +2") || drawn(hud, "↓ DEF -1"));
    }

    @Test
    void speedRangeFollowsBaseSpeedLevelStageAndTailwindOnItsSide() throws Exception {
        Host game = TestGame.battle(ActorType.NPC, "Brock");
        GuiGraphics hud = game.frame();
        // L50: floor(0.9 * (2b*50/100 + 5)) - floor(1.1 * ((2b+94)*50/100 + 5)); Pikachu b=90, Eevee b=55
        assertTrue(draw(hud, "Speed: 85-156").x() < MID && draw(hud, "Speed: 54-117").x() > MID);
        // +1 speed multiplies Pikachu's range by 3/2, taking 85 to 127 and 156 to 234; Tailwind on
        // the opponent side doubles only Eevee's range, taking 54 to 108 and 117 to 234.
        game.deliver(tr("boost.slight", own("Ash", "pikachu"), stat("speed")));
        game.deliver(tr("sidestart.opponent.tailwind"));
        hud = game.frame();
        assertTrue(draw(hud, "Speed: 127-234").x() < MID && draw(hud, "Speed: 108-234").x() > MID);
    }

    @Test
    void sideScreensShowTheirTurnsOnTheirSideAndCountDown() throws Exception {
        Host game = TestGame.battle(ActorType.NPC, "Brock");
        game.deliver(tr("sidestart.ally.reflect"));
        game.deliver(tr("sidestart.opponent.lightscreen"));
        GuiGraphics hud = game.frame();
        // Both screens start at five turns, with Reflect drawn on the player's half and Light
        // Screen on the opponent's.
        assertTrue(draw(hud, "Ref:5").x() < MID && draw(hud, "LS:5").x() > MID);
        game.deliver(tr("turn", 1));
        hud = game.frame();
        assertTrue(drawn(hud, "Ref:4") && drawn(hud, "LS:4") && !drawn(hud, "Ref:5"));
        // Turns 2 to 5 bring both counts to zero, after which neither label is drawn at all.
        for (int turn = 2; turn <= 5; turn++) {
            game.deliver(tr("turn", turn));
        }
        List<String> texts = game.frame().texts();
        assertFalse(texts.stream().anyMatch(t -> t.startsWith("Ref:") || t.startsWith("LS:")), texts.toString());
    }

    @Test
    void volatileStatusIconsSitBesideTheirPokemonUntilTheStatusEnds() throws Exception {
        Host game = TestGame.battle(ActorType.NPC, "Brock");
        game.deliver(tr("start.substitute", own("Ash", "pikachu")));
        game.deliver(tr("start.leechseed", own("Brock", "eevee")));
        game.deliver(tr("start.confusion", own("Brock", "eevee")));
        GuiGraphics hud = game.frame();
        // the player's tile spans x 12-152, the opponent's 488-628
        int sub = draw(hud, ICON + "substitute.png").x();
        int seed = draw(hud, ICON + "leech_seed.png").x();
        int confusion = draw(hud, ICON + "confusion.png").x();
        // The Substitute icon sits right of Pikachu's tile, which ends at 152, but still on the
        // left half.
        assertTrue(sub >= 152 && sub < MID, "beside Pikachu: " + sub);
        // Opponent icons are 16 wide and must end before Eevee's tile starts at 488.
        assertTrue(seed > MID && seed + 16 <= 488 && confusion > MID && confusion + 16 <= 488, "beside Eevee");
        // Ending Leech Seed removes only its icon, and the confusion icon stays.
        game.deliver(tr("end.leechseed", own("Brock", "eevee")));
        hud = game.frame();
        assertFalse(drawn(hud, ICON + "leech_seed.png"));
        assertTrue(drawn(hud, ICON + "confusion.png"));
    }

    /** The weakness panel's rows: label (4x, 2x, 0x) to the number of type icons beside it. */
    static Map<String, Long> weaknessRows(GuiGraphics hud) {
        // A TreeMap keeps the rows in key order, so the comparison with Map.of does not depend on
        // draw order.
        Map<String, Long> rows = new TreeMap<>();
        for (Draw label : hud.draws) {
            // Labels are a two-character formatting code followed by one digit and x, and
            // substring(2) drops the code. A label such as 0.5x does not match, so resistances are
            // never counted.
            if ("text".equals(label.kind()) && label.text().matches("§.\\dx")) {
                // Counts blits of the type sheet whose y is one above the label, which are the
                // icons on that row.
                rows.put(label.text().substring(2), hud.draws.stream().filter(d -> "blit".equals(d.kind())
                        && d.text().equals("cobblemon:textures/gui/types.png") && d.y() == label.y() - 1).count());
            }
        }
        return rows;
    }

    @Test
    void weaknessTooltipOverTheOpponentsTileFollowsItsCurrentTypes() throws Exception {
        Host game = TestGame.battle(ActorType.NPC, "Brock");
        game.client.mouseHandler.setPosition(1100, 40); // GUI 550,20: Eevee's tile
        assertEquals(Map.of("2x", 1L, "0x", 1L), weaknessRows(game.frame())); // Normal: fighting; ghost
        // Water/Ground makes grass 2 × 2 = 4 and electric 0, and fighting becomes neutral, so the
        // 2x row goes away.
        game.deliver(tr("start.typechange", own("Brock", "eevee"), "Water/Ground"));
        assertEquals(Map.of("4x", 1L, "0x", 1L), weaknessRows(game.frame())); // grass; electric
        game.client.mouseHandler.setPosition(1100, 400); // GUI 550,200: below the tile
        assertEquals(Map.of(), weaknessRows(game.frame()));
        game.client.mouseHandler.setPosition(1100, 40);
        // With the tooltip setting off, hovering the same tile draws no weakness rows.
        TestGame.setting("weaknessTooltip", false);
        assertEquals(Map.of(), weaknessRows(game.frame()));
    }

    @Test
    void weaknessPanelOfATypelessPokemonInADoubleBattleStillListsItsStatStages() throws Exception {
        Host game = TestGame.battle(ActorType.NPC, "Brock");
        // The singles battle is ended before a doubles battle is started on the same game.
        game.endBattle();
        // Each battler is given level 50, a base speed and then optional types; the player's
        // Pikachu gets no type, so it has no weakness rows.
        game.startBattle(BattleFormat.DOUBLES, ActorType.NPC, "Brock",
                List.of(Host.battler("pikachu", 50, 90), Host.battler("eevee", 50, 55, "normal")),
                List.of(Host.battler("eevee", 50, 55, "normal"), Host.battler("snorlax", 50, 30, "normal")));
        game.frame();
        game.deliver(tr("boost.slight", own("Ash", "pikachu"), stat("attack")));
        game.hover(50, 20); // the player's first compact tile: x 12-140, y 10-38
        // The tooltip found by its background colour must hold only the stat line, which shows the
        // panel is still drawn for a typeless Pokémon.
        assertEquals(List.of("↑ ATK +1"), Host.tooltip(game.frame(), 0xC0101020));
    }

    @Test
    void overlaysTakeTheBattleGuiOpacity() throws Exception {
        Host game = TestGame.battle(ActorType.NPC, "Brock");
        game.deliver(tr("boost.sharp", own("Ash", "pikachu"), stat("attack")));
        game.deliver(tr("sidestart.ally.reflect"));
        game.deliver(tr("start.substitute", own("Ash", "pikachu")));
        ((BattleGUI) game.client.screen).setOpacity(0.5f);
        GuiGraphics hud = game.frame();
        assertEquals(0x7F55FF55, draw(hud, "↑ ATK +2").color());
        assertEquals(0x7FAADDFF, draw(hud, "Speed: 85-156").color());
        assertEquals(0x7FFF55AA, draw(hud, "Ref:5").color());
        assertEquals(0.5f, draw(hud, ICON + "substitute.png").tint()[3]);
    }
}
