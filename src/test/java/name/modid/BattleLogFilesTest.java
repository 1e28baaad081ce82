/*
 * Plays short battles through the test host and checks the text files the battle logger writes. It
 * covers the file name, the header, the turn separators, the end block and the chat notice, then
 * how the listing parses names and times back, and deletion. It also checks which battle kinds and
 * settings produce a file at all. played finds the files a battle made by comparing the directory
 * listing taken before the battle with the one taken after it.
 */
package name.modid;

import static name.modid.TestGame.own;
import static name.modid.TestGame.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.cobblemon.mod.common.battles.ActorType;
import name.modid.client.BattleLogger;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

class BattleLogFilesTest {
    private static final String DOUBLE_LINE = "═".repeat(59);

    @AfterEach
    void restore() throws Exception {
        // One test switches recording off, so it is switched back on after each test so that later
        // tests still get files.
        TestGame.setting("battleLogRecording", true);
    }

    /** The log files a short battle against the opponent added. */
    private static List<String> played(ActorType type, String opponent) throws Exception {
        Host game = TestGame.battle(type, opponent);
        List<String> before = files();
        game.deliver(tr("used_move", own("Ash", "pikachu"), Component.translatable("cobblemon.move.tackle")));
        Thread.sleep(150);
        game.deliver(tr("turn", 1));
        Thread.sleep(150);
        game.deliver(tr("used_move", own("Ash", "pikachu"), Component.translatable("cobblemon.move.growl")));
        game.deliver(tr("weather.sunnyday.start"));
        game.endBattle();
        game.frame();
        // Only names missing from the first listing count, so older logs already in the shared
        // directory are ignored.
        return files().stream().filter(n -> !before.contains(n)).toList();
    }

    private static List<String> files() throws Exception {
        try (var files = Files.list(BattleLogger.getLogDirectory())) {
            return files.map(p -> p.getFileName().toString()).toList();
        }
    }

    @Test
    void trainerBattleIsWrittenListedLoadedAndDeleted() throws Exception {
        Host game = TestGame.client();
        List<String> files = played(ActorType.NPC, "Youngster Joey");
        assertEquals(1, files.size(), files.toString());
        String name = files.get(0);
        // The expected name is the type prefix, the player, a capital Vs, the opponent with spaces
        // turned into underscores, then the start time as yyyy-MM-dd_HH-mm-ss.
        assertTrue(name.matches("NPC_AshVsYoungster_Joey_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.txt"), name);

        List<String> lines = BattleLogger.loadBattleLog(name);
        // The header is a 59-character double rule, the title indented 20 spaces, the rule again,
        // a blank line and the battle type; index 5 is not checked and index 6 holds the matchup
        // with real spaces.
        assertEquals(List.of(DOUBLE_LINE, " ".repeat(20) + "BATTLE START", DOUBLE_LINE, "", "Battle Type: NPC/Trainer"),
                lines.subList(0, 5));
        assertEquals("Ash vs Youngster Joey", lines.get(6));
        int used = lines.indexOf("Ash's Pikachu used Tackle!");
        assertEquals(List.of("Go! Pikachu!", "Youngster Joey sent out Eevee!", "Ash's Pikachu used Tackle!", "",
                "─".repeat(49), "Turn 1", "Ash's Pikachu used Growl!", "The sunlight turned harsh!"),
                lines.subList(used - 2, used + 6));  // a turn separator only before "Turn N"
        // The end title is indented 21 spaces, one more than the start title.
        assertTrue(lines.contains(" ".repeat(21) + "BATTLE END") && lines.contains("Result: Battle Ended"), lines.toString());
        // The last chat message names the saved file.
        assertEquals("Battle log saved: " + name, game.client.player.chat.get(game.client.player.chat.size() - 1).getString());

        BattleLogger.BattleLogEntry listed = BattleLogger.getAllLogs().stream()
                .filter(e -> e.fileName.equals(name)).findFirst().orElseThrow();
        assertEquals("Ash", listed.playerName);
        assertEquals("Youngster_Joey", listed.opponentName);
        assertTrue(listed.isNPC());
        // The last 23 characters are the 19-character timestamp plus ".txt", so this slice is the
        // time in the name, and it must equal the parsed startTime formatted the same way.
        assertEquals(name.substring(name.length() - 23, name.length() - 4),
                new java.text.SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new java.util.Date(listed.startTime)));
        assertTrue(BattleLogger.getRecentLogs().stream().anyMatch(e -> e.fileName.equals(name)));

        // After deletion, loading the same name gives an empty list rather than failing.
        assertTrue(BattleLogger.deleteLog(name));
        assertFalse(Files.exists(BattleLogger.getLogDirectory().resolve(name)));
        assertTrue(BattleLogger.loadBattleLog(name).isEmpty());
    }

    /**
     * The player part "Devs" holds a lowercase vs, so the split must be case-sensitive and fall at
     * the capital Vs between Ace and Rival.
     */
    @Test
    void namesHoldingVsAreSplitAtTheWritersVs() throws Exception {
        String name = "NPC_Devs_AceVsRival_Kai_2026-01-02_03-04-05.txt";
        // The file holds only a result line with no names, so the names in the entry must come
        // from the file name.
        Files.writeString(BattleLogger.getLogDirectory().resolve(name), "Result: Victory\n");
        BattleLogger.BattleLogEntry listed = BattleLogger.getAllLogs().stream()
                .filter(e -> e.fileName.equals(name)).findFirst().orElseThrow();
        // The file is deleted before the asserts so that a failing assertion does not leave it in
        // the log directory.
        BattleLogger.deleteLog(name);
        assertEquals("Devs_Ace", listed.playerName);
        assertEquals("Rival_Kai", listed.opponentName);
    }

    @Test
    void pvpIsWrittenButWildAndUnrecordedBattlesAreNot() throws Exception {
        List<String> pvp = played(ActorType.PLAYER, "Gary");
        assertEquals(1, pvp.size());
        assertTrue(pvp.get(0).startsWith("PvP_AshVsGary_"));
        assertTrue(BattleLogger.getAllLogs().stream().anyMatch(e -> e.fileName.equals(pvp.get(0)) && e.isPvP()));

        // A wild battle writes no file even with recording on, and a trainer battle writes none
        // once recording is off.
        assertTrue(played(ActorType.WILD, "Wild Eevee").isEmpty());
        TestGame.setting("battleLogRecording", false);
        assertTrue(played(ActorType.NPC, "Lass Anne").isEmpty());
    }
}
