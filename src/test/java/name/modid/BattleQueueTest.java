/*
 * Checks the lines Cobblemon's battle message queue holds once the mod has handled them. With
 * battleLogColoring on they are coloured and wrapped so that no trimmed line is wider than 140
 * pixels, and with it off they stay as delivered. The helpers flatten a FormattedCharSequence to
 * its text and find the colour at a word.
 */
package name.modid;

import static name.modid.TestGame.own;
import static name.modid.TestGame.stat;
import static name.modid.TestGame.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.cobblemon.mod.common.battles.ActorType;
import com.cobblemon.mod.common.client.CobblemonClient;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

class BattleQueueTest {

    @AfterEach
    void restore() throws Exception {
        // One test turns colouring off, so it is switched back on after each test.
        TestGame.setting("battleLogColoring", true);
    }

    @Test
    void queuedLinesAreColouredAndWrappedAt140Pixels() throws Exception {
        Host game = TestGame.battle(ActorType.NPC, "Gary");
        game.deliver(tr("boost.severe", own("Ash", "pikachu"), stat("special_attack")));
        List<FormattedCharSequence> lines = CobblemonClient.INSTANCE.getBattle().getMessages().getMessages();

        String joined = String.join("|", lines.stream().map(BattleQueueTest::text).toList());
        // Joining the lines with | makes the assertion also pin where the wrap fell: right after
        // Sp. Atk.
        assertTrue(joined.contains("Ash's Pikachu's Sp. Atk|rose drastically!"), joined);
        for (FormattedCharSequence line : lines) {
            // Spaces left at a wrap point are trimmed before the line is measured.
            assertTrue(game.client.font.width(text(line).trim()) <= 140, text(line));
        }
        assertNotNull(colourOf(lines, "Pikachu"), "the player's Pokémon is coloured");
    }

    @Test
    void withColouringOffQueuedLinesAreUntouched() throws Exception {
        TestGame.setting("battleLogColoring", false);
        TestGame.battle(ActorType.NPC, "Gary");
        List<FormattedCharSequence> lines = CobblemonClient.INSTANCE.getBattle().getMessages().getMessages();

        // With colouring off, the two opening lines come through unwrapped and unchanged.
        assertEquals(List.of("Go! Pikachu!", "Gary sent out Eevee!"), lines.stream().map(BattleQueueTest::text).toList());
        assertNull(colourOf(lines, "Pikachu"));
    }

    static String text(FormattedCharSequence line) {
        StringBuilder out = new StringBuilder();
        line.accept((i, style, cp) -> {
            out.appendCodePoint(cp);
            return true;
        });
        return out.toString();
    }

    /** The colour of the first code point of the first occurrence of a word in the lines. */
    static Integer colourOf(List<FormattedCharSequence> lines, String word) {
        // styles grows in step with text, one Style per visited code point, and the style read is
        // the one at the index indexOf returns. The method returns null when no line holds the
        // word or when that style has no colour.
        for (FormattedCharSequence line : lines) {
            StringBuilder text = new StringBuilder();
            List<Style> styles = new ArrayList<>();
            line.accept((i, style, cp) -> {
                text.appendCodePoint(cp);
                styles.add(style);
                return true;
            });
            int at = text.indexOf(word);
            if (at >= 0) {
                return styles.get(at).getColor();
            }
        }
        return null;
    }
}
