/*
 * Drives the Cobblemon battle screen with keys, controller buttons, the mouse and delivered battle
 * messages, and checks what the mod adds to it. That covers highlight navigation and select, B for
 * back, minimise and reopen, and which keys the screen consumes. It also covers once-per-battle
 * log expansion, switch and move tooltips, type and Mega icons on switch tiles, and when Run asks
 * first or forfeits. start builds a battle and the player's party and empties the recorded clicks
 * and packets. reset runs after every test, releasing all input and restoring shared state so
 * tests do not leak into one another.
 */
package name.modid;

import static name.modid.TestGame.own;
import static name.modid.TestGame.sp;
import static name.modid.TestGame.tr;
import static org.junit.jupiter.api.Assertions.*;
import static standin.Host.selectedTile;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.ActorType;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleMoveSelection;
import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleSwitchPokemonSelection;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleMessagePane;
import com.cobblemon.mod.common.net.messages.server.battle.BattleSelectActionsPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.TeraType;
import eu.midnightdust.midnightcontrols.client.enums.ControllerButton;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import standin.Host;

/** The battle screen's jobs: navigation, tooltips and icons, Run/forfeit (GUI 640x360, tiles as the stand-ins lay them). */
class BattleScreenTest {
    /**
     * Every action packet sent to the server, in order; start empties it, and the tests read it to
     * see whether a forfeit went out.
     */
    static final List<BattleSelectActionsPacket> SENT = BattleSelectActionsPacket.SENT;
    /**
     * Labels of tiles whose own Cobblemon action ran, as "Selection: tile"; an empty list after a
     * Run click means the mod handled the click itself.
     */
    static final List<String> CLICKS = BattleGUI.CLICKS;

    @AfterEach
    void reset() throws Exception {
        Host game = TestGame.client();
        var o = game.client.options;
        List.of(o.keyUp, o.keyDown, o.keyLeft, o.keyRight, o.keyUse).forEach(game::release);
        List.of(ControllerButton.values()).forEach(game::releaseButton);
        // Parking the pointer at 0, 0 keeps any tile from staying hovered into the next test.
        game.hover(0, 0);
        // Waiting one tap gap before the last frame keeps the next test's first press out of the
        // input cooldown, which ignores a press made within 150 ms of the previous one.
        Thread.sleep(Host.TAP_GAP_MILLIS);
        game.frame();
        // start fills the party again, so the previous test's entries are removed here.
        game.party().clear();
        // autoExpandLog is turned off by one test and is switched back on here.
        TestGame.setting("autoExpandLog", true);
    }

    /** Ash against Gary (doubles: Pikachu, Charizard v Eevee, Pidgey); party Pikachu (Mega Stone, Tera), Charizard, Eevee. */
    static Host start(ActorType type, boolean doubles) throws Exception {
        Host game = TestGame.battle(type, "Gary");
        // The doubles battle replaces the singles battle that TestGame.battle began, and a frame
        // is drawn after ending it.
        if (doubles) {
            game.endBattle();
            game.frame();
            game.startBattle(BattleFormat.DOUBLES, type, "Gary",
                    List.of(mon("pikachu", "electric"), mon("charizard", "fire", "flying")),
                    List.of(mon("eevee", "normal"), mon("pidgey", "normal", "flying")));
            game.frame();
        }
        // Pikachu reuses the active battler's UUID and species, which ties the party entry to the
        // Pokémon on the field; its PP is 12/15, 30/30 and 3/15.
        ClientBattlePokemon active = CobblemonClient.INSTANCE.getBattle().getSide1().getActors().get(0)
                .getActivePokemon().get(0).getBattlePokemon();
        Pokemon pikachu = new Pokemon(active.getUuid(), active.getSpecies(), List.of(move("thunderbolt", "electric", 12, 15),
                move("quickattack", "normal", 30, 30), move("irontail", "steel", 3, 15)), new Ability("static"),
                new TeraType("electric"));
        // Only Pikachu holds a Mega Stone and has a Tera type, matching the Mega and Tera tiles
        // its move screen shows.
        pikachu.setHeldItem(new ItemStack(new Item("cobblemon:pikachunite")));
        game.party().add(pikachu);
        game.party().add(new Pokemon(UUID.randomUUID(), mon("charizard", "fire", "flying").getSpecies(),
                List.of(move("flamethrower", "fire", 15, 15)), new Ability("blaze"), null));
        game.party().add(new Pokemon(UUID.randomUUID(), mon("eevee", "normal").getSpecies(),
                List.of(move("tackle", "normal", 35, 35)), new Ability("adaptability"), null));
        // The lists are emptied after setup so they hold only what the test itself does.
        CLICKS.clear();
        SENT.clear();
        return game;
    }

    private static ClientBattlePokemon mon(String species, String... types) {
        return Host.battler(species, 50, 60, types);
    }

    private static Move move(String id, String type, int pp, int maxPp) {
        // The template holds the maximum PP and the Move the current PP, which gives the tooltips
        // their current/max pair.
        return new Move(new MoveTemplate(id, ElementalTypes.get(type), maxPp), pp);
    }

    @Test
    void pressesMoveTheHighlightAcrossEachSelectionAndSelectActivatesIt() throws Exception {
        Host game = start(ActorType.NPC, true);
        var o = game.client.options;
        assertEquals("Fight", selectedTile(game.frame()));
        assertEquals("Bag", selectedTile(game.tap(o.keyRight)));
        assertEquals("Run", selectedTile(game.tap(o.keyDown)));
        assertEquals("Switch", selectedTile(game.tap(o.keyLeft)));
        assertEquals("Pikachu", selectedTile(game.tap(o.keyUse)));  // Pikachu Charizard / Eevee, Back
        assertEquals("Charizard", selectedTile(game.tap(o.keyRight)));
        assertEquals("Back", selectedTile(game.tap(o.keyDown)));
        assertEquals("Eevee", selectedTile(game.tap(o.keyUp)));
        // Down from Eevee reaches Back, which the next select activates.
        game.tap(o.keyDown);
        assertEquals("Fight", selectedTile(game.tap(o.keyUse)));  // Back: the general menu, on Fight
        assertEquals("Thunderbolt", selectedTile(game.tap(o.keyUse)));  // Thunderbolt Quick Attack / Iron Tail; Back Mega Tera
        assertEquals("Iron Tail", selectedTile(game.tap(o.keyDown)));
        assertEquals("Back", selectedTile(game.tap(o.keyDown)));
        assertEquals("Mega", selectedTile(game.tap(o.keyRight)));
        assertEquals("Tera", selectedTile(game.tap(o.keyRight)));
        assertEquals("Iron Tail", selectedTile(game.tap(o.keyUp)));
        assertEquals("Eevee", selectedTile(game.tap(o.keyUse)));  // targets: Eevee Pidgey Charizard
        assertEquals("Pidgey", selectedTile(game.tap(o.keyRight)));
        game.tap(o.keyUse);
        // Only select presses are recorded, one per keyUse tap: five taps give five entries, and
        // the last one names both the move and its target.
        assertEquals(List.of("BattleGeneralActionSelection: Switch", "BattleSwitchPokemonSelection: Back",
                "BattleGeneralActionSelection: Fight", "BattleMoveSelection: Iron Tail",
                "BattleTargetSelection: Iron Tail -> Pidgey"), CLICKS);
    }

    @Test
    void backReturnsToTheMenuThenMinimisesAndReopensWithItsToggle() throws Exception {
        Host game = start(ActorType.NPC, false);
        var battle = CobblemonClient.INSTANCE.getBattle();
        game.tap(game.client.options.keyUse);  // Fight: the moves
        // The first B leaves the move list for the general menu, with Fight, the tile it came
        // from, highlighted.
        assertEquals("Fight", selectedTile(game.tapButton(ControllerButton.B)));
        // From the general menu, B closes the screen and minimises the battle, and a further B
        // reopens it.
        game.tapButton(ControllerButton.B);
        assertNull(game.client.screen);
        assertTrue(battle.minimised);
        game.tapButton(ControllerButton.B);
        assertInstanceOf(BattleGUI.class, game.client.screen);
        assertFalse(battle.minimised);

        // With bButtonReenterBattle off, B still minimises but a second B no longer reopens the
        // screen.
        TestGame.setting("bButtonReenterBattle", false);
        game.tapButton(ControllerButton.B);
        game.tapButton(ControllerButton.B);
        assertNull(game.client.screen);
        assertTrue(battle.minimised);
    }

    @Test
    void arrowKeysAndTabAreConsumedByTheBattleScreenOnly() throws Exception {
        Host game = start(ActorType.NPC, false);
        for (int key : new int[] {GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT,
                GLFW.GLFW_KEY_TAB}) {
            // keyPressed reports whether the key was consumed.
            assertTrue(game.keyPressed(key), "key " + key);
        }
        assertFalse(game.keyPressed(GLFW.GLFW_KEY_W));
        assertFalse(game.keyPressed(GLFW.GLFW_KEY_ENTER));
        // With another screen open, the arrow keys are not consumed.
        game.client.setScreen(new ConfirmScreen(yes -> { }, Component.literal("?"), Component.literal("?")));
        assertFalse(game.keyPressed(GLFW.GLFW_KEY_UP));
    }

    @Test
    void battleLogIsExpandedOncePerBattleWithItsToggle() throws Exception {
        Host game = start(ActorType.NPC, false);
        assertTrue(logExpanded(game));
        // Reopening the screen in the same battle leaves the pane collapsed, because it was
        // expanded only once, at battle start.
        game.client.setScreen(new BattleGUI());  // the screen re-opened in the same battle
        game.frame();
        assertFalse(logExpanded(game));
        TestGame.setting("autoExpandLog", false);
        // With autoExpandLog off, even a new battle's pane stays collapsed.
        assertFalse(logExpanded(start(ActorType.NPC, false)));
    }

    private static boolean logExpanded(Host game) throws ReflectiveOperationException {
        // messagePane is private in BattleGUI, so it is read by reflection.
        Field pane = BattleGUI.class.getDeclaredField("messagePane");
        pane.setAccessible(true);
        return ((BattleMessagePane) pane.get(game.client.screen)).expanded;
    }

    @Test
    void hoverShowsSwitchMovesWithPpAndAbilityAndGimmickAndBackTooltips() throws Exception {
        Host game = start(ActorType.NPC, false);
        // Raichu shares Thunderbolt with Pikachu but has its own PP of 5/15, which shows that PP
        // is read per Pokémon rather than per move.
        game.party().add(new Pokemon(UUID.randomUUID(), mon("raichu", "electric").getSpecies(),
                List.of(move("thunderbolt", "electric", 5, 15)), new Ability("static"), null));
        game.click(20, 335);  // Switch; the highlight is on Pikachu
        game.hover(150, 295);  // Charizard
        List<String> texts = game.frame().texts();
        assertTrue(texts.containsAll(List.of("Flamethrower", " 15/15", "Ability: Blaze")), texts.toString());
        // Only the hovered Pokémon's ability is shown, not Pikachu's.
        assertFalse(texts.contains("Ability: Static"), texts.toString());
        game.hover(150, 320);  // Raichu knows Thunderbolt too
        assertTrue(game.frame().texts().contains(" 5/15"));
        game.hover(50, 295);  // Pikachu: its PP counts down with the moves it uses in this battle
        assertTrue(game.frame().texts().contains(" 12/15"));
        // One Thunderbolt from Pikachu in battle drops its shown PP from 12 to 11, while Raichu's
        // stays at 5.
        game.deliver(tr("used_move", own("Ash", "pikachu"), Component.translatable("cobblemon.move.thunderbolt")));
        assertTrue(game.frame().texts().contains(" 11/15"));
        game.hover(150, 320);
        assertTrue(game.frame().texts().contains(" 5/15"));
        game.click(20, 340);  // Back
        game.click(20, 305);  // Fight
        game.hover(50, 340);
        assertTrue(game.frame().texts().contains("Mega Evolve!"));
        game.hover(20, 340);
        assertTrue(game.frame().texts().contains("Go Back"));
    }

    @Test
    void switchScreenShowsTypeIconsAfterTypeChangesAndTheMegaIcon() throws Exception {
        Host game = start(ActorType.NPC, false);
        game.click(20, 335);
        game.frame();  // CBC learns the switch list while drawing this frame: icons from the next one
        // Per tile, Pikachu has one type icon, Charizard two and Eevee one.
        assertEquals(List.of(1L, 2L, 1L), icons(game, game.frame(), "cobblemon:textures/gui/types.png"));
        game.deliver(tr("switch.self", sp("charizard")));
        // Changing Charizard to Water leaves one icon on its tile.
        game.deliver(tr("start.typechange", own("Ash", "charizard"), "Water"));
        assertEquals(List.of(1L, 1L, 1L), icons(game, game.frame(), "cobblemon:textures/gui/types.png"));
        // Mega Evolving Charizard draws the mod's Mega icon on its tile alone.
        game.deliver(tr("mega", own("Ash", "charizard"), sp("charizard")));
        assertEquals(List.of(0L, 1L, 0L),
                icons(game, game.frame(), "cobblemon-battle-extras:textures/gui/mega_icon.png"));
    }

    @Test
    void switchScreenIconsFollowThePlayersOwnMegaTeraRoostAndBurnUpOnly() throws Exception {
        Host game = start(ActorType.NPC, false);
        game.party().add(new Pokemon(UUID.randomUUID(), mon("ampharos", "electric").getSpecies(), List.of(),
                new Ability("static"), null));
        game.click(20, 335);
        game.frame();
        // The opponent also sends out a Charizard, so only the owner named in each message tells
        // the two apart.
        game.deliver(tr("switch.other", "Gary", sp("charizard")));
        game.deliver(tr("terastallize", own("Gary", "charizard"), Component.translatable("cobblemon.type.fire")));
        game.deliver(tr("singleturn.roost", own("Gary", "charizard")));
        game.deliver(tr("start.burnup", own("Gary", "charizard")));
        game.deliver(tr("switch.self", sp("ampharos")));
        game.deliver(tr("mega", own("Ash", "ampharos"), sp("ampharos")));
        // Pikachu, Charizard (the opponent's Tera, Roost and Burn Up are not its own), Eevee, Mega Ampharos (Electric/Dragon)
        assertEquals(List.of(1L, 2L, 1L, 2L), icons(game, game.frame(), "cobblemon:textures/gui/types.png"));
    }

    /** Per switch tile, the blits of a texture inside it (not the tooltips' 10 px move icons). */
    private static List<Long> icons(Host game, GuiGraphics frame, String texture) {
        var menu = (BattleSwitchPokemonSelection) ((BattleGUI) game.client.screen).getCurrentActionSelection();
        // A draw counts for a tile when its top-left corner falls inside the 91 by 23 box that
        // starts at the tile's x and y.
        return menu.getTiles().stream().map(t -> frame.draws.stream().filter(d -> texture.equals(d.text())
                && d.x2() - d.x() != 10 && d.x() >= t.getX() && d.x() < t.getX() + 91
                && d.y() >= t.getY() && d.y() < t.getY() + 23).count()).toList();
    }

    @Test
    void runInPvpAsksFirstAndForfeitsOnlyWhenConfirmed() throws Exception {
        Host game = start(ActorType.PLAYER, false);
        UUID battleId = CobblemonClient.INSTANCE.getBattle().getBattleId();
        // Run is at 150, 335; in PvP the click opens a confirm screen instead of acting.
        assertTrue(game.click(150, 335));
        game.frame();
        ConfirmScreen confirm = assertInstanceOf(ConfirmScreen.class, game.client.screen);
        assertEquals("Forfeit Battle?", confirm.getTitle().getString());
        // Declining sends no packet.
        confirm.answer(false);
        game.frame();
        assertEquals(List.of(), SENT);
        // The battle screen is reopened by hand for the second try.
        game.client.setScreen(new BattleGUI());
        game.click(150, 335);
        game.frame();
        ((ConfirmScreen) game.client.screen).answer(true);
        game.frame();
        assertForfeited(battleId);
        // On the confirmed path, Cobblemon's own Run action is never reached.
        assertEquals(List.of(), CLICKS, "Cobblemon's own Run is not reached");

        TestGame.setting("battleLogRecording", false);  // no log file: still a PvP battle
        game = start(ActorType.PLAYER, false);
        game.click(150, 335);
        game.frame();
        // The confirm still appears, so PvP is told apart without the log recording setting.
        assertInstanceOf(ConfirmScreen.class, game.client.screen).answer(false);
        assertEquals(List.of(), SENT);
    }

    /** One packet forfeiting this battle was sent, and the screen closed. */
    private static void assertForfeited(UUID battleId) {
        // The whole packet list is compared as text, so it must hold exactly one forfeit packet,
        // for this battle.
        assertEquals("[BattleSelectActionsPacket(battle " + battleId + ", [ForfeitActionResponse])]", SENT.toString());
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void instantForfeitAndInstantRunHappenOnlyWithTheirToggle() throws Exception {
        // instantNPCForfeit acts only in trainer battles and instantWildRun only in wild ones.
        assertTrue(runIsInstant(ActorType.NPC, "instantNPCForfeit"));
        assertFalse(runIsInstant(ActorType.NPC, "instantWildRun"));
        assertTrue(runIsInstant(ActorType.WILD, "instantWildRun"));
        assertFalse(runIsInstant(ActorType.WILD, "instantNPCForfeit"));
    }

    /** With one toggle on: true if Run forfeited at once, false if the click went on to Cobblemon's Run. */
    private static boolean runIsInstant(ActorType type, String toggle) throws Exception {
        TestGame.setting(toggle, true);
        Host game = start(type, false);
        UUID battleId = CobblemonClient.INSTANCE.getBattle().getBattleId();
        game.click(150, 335);
        game.frame();
        // A recorded Run click means Cobblemon's Run went ahead, so the run was not instant.
        if (!CLICKS.isEmpty()) {
            assertEquals(List.of("BattleGeneralActionSelection: Run"), CLICKS);
            return false;
        }
        assertForfeited(battleId);
        return true;
    }

    @Test
    void clicksOnOtherTilesOrBesideRunAreLeftAlone() throws Exception {
        Host game = start(ActorType.PLAYER, false);
        // x 197 is just past Run's right edge, so the click hits no tile and returns false.
        assertFalse(game.click(197, 335));  // just right of Run
        assertTrue(game.click(20, 305));  // Fight
        game.frame();
        assertInstanceOf(BattleMoveSelection.class, ((BattleGUI) game.client.screen).getCurrentActionSelection());
        // The Fight click goes on to Cobblemon and opens the move list without sending a packet.
        assertEquals(List.of("BattleGeneralActionSelection: Fight"), CLICKS);
        assertEquals(List.of(), SENT);
    }
}
