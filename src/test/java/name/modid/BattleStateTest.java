/*
 * Checks that battle messages, delivered as translated text through a Host from TestGame.battle,
 * update the state that BattleMessageSubscriber's static getters report, keyed by side ("player"
 * or "opponent"), species and stat or effect. Each test starts a battle against an NPC, feeds
 * messages built with tr, own, stat and sp, then asserts. Messages naming Ash's Pokémon land on
 * the "player" side and the NPC trainer's land on "opponent". The getters are static and take no
 * battle, so the first test also shows that starting a new battle clears everything.
 */
package name.modid;

import static name.modid.TestGame.own;
import static name.modid.TestGame.sp;
import static name.modid.TestGame.stat;
import static name.modid.TestGame.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.cobblemon.mod.common.battles.ActorType;
import com.cobblemon.mod.common.client.net.battle.BattleTransformPokemonHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleTransformPokemonPacket;
import name.modid.client.BattleMessageSubscriber;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import standin.Host;

class BattleStateTest {

    @Test
    void battleMessagesDriveStateOnTheRightSideAndResetBetweenBattles() throws Exception {
        Host game = TestGame.battle(ActorType.NPC, "Gary");
        // boost.sharp counts as +2 and unboost.slight as −1, as the first two asserts expect.
        game.deliver(tr("boost.sharp", own("Ash", "pikachu"), stat("attack")));
        game.deliver(tr("unboost.slight", own("Gary", "eevee"), stat("speed")));
        game.deliver(tr("weather.raindance.start"));
        game.deliver(tr("sidestart.ally.reflect"));
        game.deliver(tr("sidestart.opponent.stealthrock"));
        game.deliver(tr("start.leechseed", own("Gary", "eevee")));
        // The new type arrives as a plain string, while the Tera type below comes as a
        // translatable type key and is expected back as the display name Fire.
        game.deliver(tr("start.typechange", own("Gary", "eevee"), "Water"));
        game.deliver(tr("terastallize", own("Ash", "pikachu"), Component.translatable("cobblemon.type.fire")));
        // After these two turn messages the test expects Reflect at 3 and the rain at 4, which
        // pins how much of each countdown turn 2 has used.
        game.deliver(tr("turn", 1));
        game.deliver(tr("turn", 2));

        assertEquals(2, BattleMessageSubscriber.getStatStage("player", "pikachu", "attack"));
        assertEquals(-1, BattleMessageSubscriber.getStatStage("opponent", "eevee", "speed"));
        assertEquals("Rain", BattleMessageSubscriber.getCurrentWeather());
        assertEquals(4, BattleMessageSubscriber.getWeatherTurns());
        assertEquals(Map.of("Reflect", 3), BattleMessageSubscriber.getScreensForSide("player"));
        assertEquals(Map.of("Stealth Rock", 1), BattleMessageSubscriber.getHazardsForSide("opponent"));
        assertTrue(BattleMessageSubscriber.isLeechSeeded("opponent", "eevee"));
        assertFalse(BattleMessageSubscriber.isLeechSeeded("player", "pikachu"));
        assertEquals("Water", BattleMessageSubscriber.getTransformedType("opponent", "eevee"));
        assertEquals("Fire", BattleMessageSubscriber.getTeraType("player", "pikachu"));

        // Starting another battle without ending this one must reset stat stages, weather, hazards
        // and statuses to their empty values.
        TestGame.battle(ActorType.NPC, "Gary");
        assertEquals(0, BattleMessageSubscriber.getStatStage("player", "pikachu", "attack"));
        assertEquals("", BattleMessageSubscriber.getCurrentWeather());
        assertTrue(BattleMessageSubscriber.getHazardsForSide("opponent").isEmpty());
        assertFalse(BattleMessageSubscriber.isLeechSeeded("opponent", "eevee"));
    }

    /**
     * Both trainers have an Eevee here, so a withdrawal must match on side as well as species.
     */
    @Test
    void switchOutClearsOnlyTheWithdrawnPokemonsStagesAndStatuses() throws Exception {
        Host game = TestGame.battle(ActorType.NPC, "Gary");
        game.deliver(tr("boost.slight", own("Ash", "eevee"), stat("attack")));
        game.deliver(tr("start.substitute", own("Ash", "eevee")));
        game.deliver(tr("boost.slight", own("Gary", "eevee"), stat("attack")));
        game.deliver(tr("boost.slight", own("Gary", "mewtwo"), stat("attack")));
        game.deliver(tr("start.substitute", own("Gary", "eevee")));
        game.deliver(tr("start.confusion", own("Gary", "eevee")));
        // withdraw.self names only the species, yet it is expected to clear the player's Eevee
        // alone, including its Substitute.
        game.deliver(tr("withdraw.self", sp("eevee")));
        // Gary withdrawing Mew must leave his Eevee and Mewtwo untouched, although mew is the
        // start of mewtwo.
        game.deliver(tr("withdraw.other", "Gary", own("Gary", "mew")));
        assertEquals(0, BattleMessageSubscriber.getStatStage("player", "eevee", "attack"));
        assertFalse(BattleMessageSubscriber.hasSubstitute("player", "eevee"));
        assertEquals(1, BattleMessageSubscriber.getStatStage("opponent", "eevee", "attack"));
        assertEquals(1, BattleMessageSubscriber.getStatStage("opponent", "mewtwo", "attack"));
        assertTrue(BattleMessageSubscriber.hasSubstitute("opponent", "eevee"));
        // Only now is Gary's Eevee withdrawn, which clears its stages, its Substitute and its
        // confusion together.
        game.deliver(tr("withdraw.other", "Gary", own("Gary", "eevee")));
        assertEquals(0, BattleMessageSubscriber.getStatStage("opponent", "eevee", "attack"));
        assertFalse(BattleMessageSubscriber.hasSubstitute("opponent", "eevee"));
        assertFalse(BattleMessageSubscriber.isConfused("opponent", "eevee"));
    }

    @Test
    void turnsCountDownLevitationAndSportsButNotPermanentWeather() throws Exception {
        Host game = TestGame.battle(ActorType.NPC, "Gary");
        game.deliver(tr("weather.desolateland.start"));
        game.deliver(tr("start.magnetrise", own("Ash", "pikachu")));
        game.deliver(tr("fieldstart.mudsport"));
        // An upkeep message for a weather with no turn limit must not start a countdown;
        // getWeatherTurns then reports -1.
        game.deliver(tr("weather.desolateland.upkeep"));
        game.deliver(tr("turn", 1));
        assertEquals(-1, BattleMessageSubscriber.getWeatherTurns());
        // Magnet Rise and Mud Sport both read 4 after one turn, while the weather count stays at
        // -1.
        assertEquals(4, BattleMessageSubscriber.getUngroundedTurns("player", "pikachu"));
        assertEquals(4, BattleMessageSubscriber.getMudSportTurns());
        game.deliver(tr("weather.raindance.start"));
        assertEquals(5, BattleMessageSubscriber.getWeatherTurns()); // no Weather Rock was seen
    }

    @Test
    void doubleShockLosesTheElectricTypeNotTheFireType() throws Exception {
        Host game = TestGame.battle(ActorType.NPC, "Gary");
        // The Double Shock use comes first, and the following change to the "???" type is expected
        // to be credited to it rather than to Burn Up.
        game.deliver(tr("used_move", own("Ash", "pikachu"), Component.translatable("cobblemon.move.doubleshock")));
        game.deliver(tr("start.typechange", own("Ash", "pikachu"), "???"));
        assertTrue(BattleMessageSubscriber.hasDoubleShocked("player", "pikachu"));
        assertFalse(BattleMessageSubscriber.hasBurnedUp("player", "pikachu"));
    }

    @Test
    void sidedKeysComeFromOwnedAndEnemyArguments() throws Exception {
        Host game = TestGame.battle(ActorType.NPC, "Gary");
        game.deliver(tr("boost.slight", own("Ash", "pikachu"), stat("defence")));
        game.deliver(tr("boost.slight", own("Gary", "eevee"), stat("defence")));
        // This target is wrapped in an enemy_pokemon text that gives only the species, and it is
        // still expected on the opponent side, next to the defence boost given through own.
        game.deliver(tr("unboost.sharp", tr("enemy_pokemon", sp("eevee")), stat("speed")));
        assertEquals(Map.of("defence", 1), BattleMessageSubscriber.getStatStagesForPokemon("player", "pikachu"));
        // Only stats that have changed appear in the map, and two changes to one Pokémon end up in
        // one map.
        assertEquals(Map.of("defence", 1, "speed", -2), BattleMessageSubscriber.getStatStagesForPokemon("opponent", "eevee"));
    }

    @Test
    void transformPacketReachesTheSubscriber() throws Exception {
        Host game = TestGame.battle(ActorType.NPC, "Gary");
        boolean[] read = {false};
        // The packet is subclassed so the test can see whether the handler reads its position
        // field; read[0] turning true shows the handler got as far as reading it.
        new BattleTransformPokemonHandler().handle(new BattleTransformPokemonPacket("p2a") {
            @Override
            public String getPnx() {
                read[0] = true;
                return super.getPnx();
            }
        }, game.client);
        assertTrue(read[0]);
    }
}
