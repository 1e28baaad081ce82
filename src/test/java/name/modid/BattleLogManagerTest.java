/*
 * Feeds battle messages through the test host and checks BattleLogManager on three points. These
 * are the entry type it picks from each translation key, the turn it gives each entry, and the cap
 * of 500 entries, reached by dropping the oldest.
 */
package name.modid;

import static name.modid.TestGame.own;
import static name.modid.TestGame.stat;
import static name.modid.TestGame.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.cobblemon.mod.common.battles.ActorType;
import name.modid.client.battlelog.BattleLogEntry;
import name.modid.client.battlelog.BattleLogManager;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import standin.Host;

class BattleLogManagerTest {

    @Test
    void messagesAreCategorisedByKey() throws Exception {
        Host game = TestGame.battle(ActorType.NPC, "Gary");
        game.deliver(tr("used_move", own("Ash", "pikachu"), Component.translatable("cobblemon.move.tackle")));
        game.deliver(tr("boost.slight", own("Ash", "pikachu"), stat("attack")));
        game.deliver(tr("weather.raindance.start"));
        game.deliver(tr("fainted", own("Gary", "eevee")));
        game.deliver(Component.literal("A plain line"));
        List<BattleLogEntry.EntryType> types = BattleLogManager.getEntries().stream().map(BattleLogEntry::getType).toList();
        // The first two entries are the battle's opening send-out lines, which count as HP. They
        // are followed by the move, the stat boost, the weather, the faint, and an untranslated
        // literal that falls to OTHER.
        assertEquals(List.of(BattleLogEntry.EntryType.HP, BattleLogEntry.EntryType.HP, BattleLogEntry.EntryType.MOVE,
                BattleLogEntry.EntryType.EFFECT, BattleLogEntry.EntryType.FIELD, BattleLogEntry.EntryType.HP,
                BattleLogEntry.EntryType.OTHER), types);
    }

    @Test
    void turnNumberComesFromTheArgumentOrTheText() throws Exception {
        Host game = TestGame.battle(ActorType.NPC, "Gary");
        // The turn number arrives as a component argument whose text reads as 7.
        game.deliver(tr("turn", Component.literal("7")));
        assertEquals(7, BattleLogManager.getCurrentTurn());
        game.deliver(Component.translatable("cobblemon.battle.turn", "x"));
        assertEquals(7, BattleLogManager.getCurrentTurn(), "an unreadable turn is logged, not counted");
        game.deliver(tr("used_move", own("Ash", "pikachu"), Component.translatable("cobblemon.move.tackle")));
        assertEquals(7, BattleLogManager.getEntries().get(BattleLogManager.getEntryCount() - 1).getTurn());
    }

    @Test
    void theLogKeepsTheLast500Entries() throws Exception {
        Host game = TestGame.battle(ActorType.NPC, "Gary");
        for (int i = 0; i < 510; i++) {
            game.deliver(Component.literal("Line " + i));
        }
        assertEquals(500, BattleLogManager.getEntryCount());
        assertEquals("Line 509", BattleLogManager.getEntries().get(499).getMessage().getString());
        assertEquals("Line 10", BattleLogManager.getEntries().get(0).getMessage().getString());
    }
}
