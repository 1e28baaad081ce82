/*
 * Checks which event listeners the mod registers when loaded on a client and on a dedicated
 * server, and that the client config file is written only on the client. Host.load runs the mod
 * for a given dist and run directory, and TestGame.client returns the client-loaded game that the
 * other tests use.
 */
package name.modid;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import org.junit.jupiter.api.Test;
import standin.Host;

class ModLoadTest {

    @Test
    void clientDistRunsCommonServerAndClientInit() throws Exception {
        Host game = TestGame.client();
        assertTrue(game.gameBus.hasListener(ServerStartedEvent.class));
        assertTrue(game.gameBus.hasListener(ServerStoppedEvent.class));
        assertTrue(game.gameBus.hasListener(PlayerEvent.PlayerLoggedInEvent.class));
        assertTrue(game.gameBus.hasListener(ClientPlayerNetworkEvent.LoggingOut.class));
        assertTrue(game.modBus.hasListener(RegisterPayloadHandlersEvent.class));
        // Client setup writes its config under the client folder of the run directory.
        assertTrue(Files.exists(game.runDirectory.resolve("client/config/cobblemon-battle-extras-client.json")));
    }

    @Test
    void dedicatedServerTouchesNoClientPart() throws Exception {
        // The server gets a fresh directory, so a missing client folder shows that the server load
        // made none.
        Path dir = Files.createTempDirectory("cbe-server");
        try {
            Host server = Host.load(Dist.DEDICATED_SERVER, dir);
            assertTrue(server.gameBus.hasListener(ServerStartedEvent.class));
            assertTrue(server.modBus.hasListener(RegisterPayloadHandlersEvent.class));
            // Neither the client setup listener nor the client logout listener may be registered
            // on a dedicated server.
            assertFalse(server.modBus.hasListener(FMLClientSetupEvent.class));
            assertFalse(server.gameBus.hasListener(ClientPlayerNetworkEvent.LoggingOut.class));
            assertFalse(Files.exists(dir.resolve("client")));
        } finally {
            // Loads the client again after the server run, so the tests that follow get a
            // client-loaded game.
            TestGame.client();
        }
    }
}
