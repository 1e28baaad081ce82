/*
 * Drives the server settings round trip on the shared client game. An update from the player
 * logged in at 2 is refused, while the same update from the one at 3 is applied, saved to the file
 * and synced to the remote player. After logout the client holder falls back to its defaults.
 */
package name.modid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import name.modid.client.ServerConfigHolder;
import name.modid.net.payload.ServerConfigSyncPayload;
import name.modid.net.payload.UpdateServerConfigPayload;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Loopback;

class ServerConfigTest {

    @Test
    void operatorChangesSettingAndEveryPlayerReceivesIt() throws Exception {
        Host game = TestGame.client();
        game.stopServer();
        game.startServer();
        Path file = game.server.getServerDirectory().resolve("config/cobblemon-battle-extras-server.json");
        Files.deleteIfExists(file);
        // Restarting after the delete makes the server write the file anew, so the next check sees
        // its default value.
        game.stopServer();
        game.startServer();
        assertTrue(Files.readString(file).contains("\"hideOpponentPokeballTypes\": false"));

        // Alex joins as a remote player, so the sync sent to him is recorded in Loopback.SENT.
        ServerPlayer op = game.login("Steve", 3);
        ServerPlayer other = game.loginRemote("Alex", 2);
        assertTrue(ServerConfigHolder.isOnServer());
        assertFalse(ServerConfigHolder.hideOpponentPokeballTypes());

        // Cleared so the size check below counts only the packets that follow the refused update.
        Loopback.SENT.clear();
        game.sendToServer(other, new UpdateServerConfigPayload(true));
        assertFalse(BattleExtrasServerConfig.get().hideOpponentPokeballTypes);
        assertEquals(1, Loopback.SENT.size(), "a refused change is not synced");

        game.sendToServer(op, new UpdateServerConfigPayload(true));
        assertTrue(ServerConfigHolder.hideOpponentPokeballTypes());
        assertTrue(Files.readString(file).contains("\"hideOpponentPokeballTypes\": true"));
        assertTrue(Loopback.SENT.stream().anyMatch(s -> s.player().equals("Alex")
                && s.payload().equals(new ServerConfigSyncPayload(true))));

        game.logout();
        game.server.getPlayerList().getPlayers().remove(other);
        assertFalse(ServerConfigHolder.isOnServer());
        assertFalse(ServerConfigHolder.hideOpponentPokeballTypes());
    }
}
