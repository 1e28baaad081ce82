package name.modid;

import java.nio.file.Files;
import java.util.List;

import com.cobblemon.mod.common.battles.ActorType;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import net.minecraft.network.chat.Component;

import net.neoforged.api.distmarker.Dist;
import standin.Host;

/**
 * The game the tests share: the mod loaded on a client with an integrated server, as NeoForge does.
 */
public final class TestGame {
    /**
     * One client host for all test classes. Loading and the server start happen once.
     */
    private static Host client;

    private TestGame() {
    }

    /** The shared client game, made current. */
    public static synchronized Host client() throws Exception {
        if (client == null) {
            client = Host.load(Dist.CLIENT, Files.createTempDirectory("cbe-client"));
            client.startServer();
        }
        // Made current on every call, since another host may have been loaded and activated in
        // between.
        client.activate();
        return client;
    }

    /**
     * The shared game with Ash logged in and a singles battle started (Pikachu against the opponent's Eevee),
     * after one frame and the two switch-in messages.
     */
    public static Host battle(ActorType opponentType, String opponent) throws Exception {
        Host game = client();
        // Ash is logged in once and stays logged in, as the player whose Pokémon are the "player"
        // side.
        if (game.client.player == null) {
            game.login("Ash", 0);
        }
        // Ends a battle left by an earlier test and draws a frame, so the overlay sees the end
        // before the next battle starts.
        if (game.overlay != null) {
            game.endBattle();
            game.frame();
        }
        ClientBattle battle = game.startBattle(BattleFormat.SINGLES, opponentType, opponent,
                List.of(Host.battler("pikachu", 50, 90, "electric")), List.of(Host.battler("eevee", 50, 55, "normal")));
        game.frame();
        game.deliver(tr("switch.self", sp("pikachu")));
        game.deliver(tr("switch.other", opponent, sp("eevee")));
        return game;
    }

    /** Sets one client toggle in the settings file (the others at their defaults) and reloads the settings. */
    public static void setting(String toggle, boolean value) throws Exception {
        java.nio.file.Path file = client().client.gameDirectory.toPath().resolve("config/cobblemon-battle-extras-client.json");
        // The whole file is overwritten with one key, which returns every other toggle to its
        // default.
        Files.writeString(file, "{\"" + toggle + "\": " + value + "}");
        name.modid.client.BattleExtrasConfig.load();
    }

    /** A battle message: {@code cobblemon.battle.<key>} with its arguments. */
    public static Component tr(String key, Object... args) {
        return Component.translatable("cobblemon.battle." + key, args);
    }

    /** A species argument. */
    public static Component sp(String id) {
        return Component.translatable("cobblemon.species." + id + ".name");
    }

    /** An owned-Pokémon argument: {@code Owner's Species}. */
    public static Component own(String owner, String id) {
        return tr("owned_pokemon", Component.literal(owner), sp(id));
    }

    /** A stat argument. */
    public static Component stat(String id) {
        return Component.translatable("cobblemon.stat." + id + ".name");
    }
}
