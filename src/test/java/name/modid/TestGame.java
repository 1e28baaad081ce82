package name.modid;

import java.nio.file.Files;

import net.neoforged.api.distmarker.Dist;
import standin.Host;

/**
 * The game the tests share: the mod loaded on a client with an integrated server, as NeoForge does.
 */
public final class TestGame {
    private static Host client;

    private TestGame() {
    }

    /** The shared client game, made current. */
    public static synchronized Host client() throws Exception {
        if (client == null) {
            client = Host.load(Dist.CLIENT, Files.createTempDirectory("cbe-client"));
            client.startServer();
        }
        client.activate();
        return client;
    }
}
