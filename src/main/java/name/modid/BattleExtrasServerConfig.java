package name.modid;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Server-side settings, kept in the server's config directory.
 */
public class BattleExtrasServerConfig {

    private static final String FILE_NAME = "cobblemon-battle-extras-server.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static BattleExtrasServerConfig instance = new BattleExtrasServerConfig();

    /** Hide the pokeball types of the opponent's team from clients. */
    public boolean hideOpponentPokeballTypes = false;

    /**
     * The current server config.
     */
    public static BattleExtrasServerConfig get() {
        return instance;
    }

    /**
     * Reads the config from the directory, creating the file with the defaults when it is missing.
     */
    public static void load(Path configDir) {
        Path file = configDir.resolve(FILE_NAME);
        if (!Files.exists(file)) {
            instance = new BattleExtrasServerConfig();
            save(configDir);
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            BattleExtrasServerConfig loaded = GSON.fromJson(reader, BattleExtrasServerConfig.class);
            instance = loaded != null ? loaded : new BattleExtrasServerConfig();
        } catch (Exception e) {
            CobblemonBattleExtras.LOGGER.warn("Could not read the server config {}", e.toString());
            instance = new BattleExtrasServerConfig();
        }
    }

    /**
     * Writes the current config to the directory.
     */
    public static void save(Path configDir) {
        try {
            Files.createDirectories(configDir);
            try (Writer writer = Files.newBufferedWriter(configDir.resolve(FILE_NAME), StandardCharsets.UTF_8)) {
                GSON.toJson(instance, writer);
            }
        } catch (IOException e) {
            CobblemonBattleExtras.LOGGER.warn("Could not write the server config {}", e.toString());
        }
    }
}
