package name.modid.client;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import name.modid.CobblemonBattleInfoClient;

import net.minecraft.client.Minecraft;

/**
 * Client settings: the feature toggles, kept in the game directory's config folder.
 */
public class BattleExtrasConfig {

    private static final String FILE_NAME = "cobblemon-battle-extras-client.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Settings settings = new Settings();

    /** The toggles as stored in the settings file. */
    private static class Settings {
        boolean battleLogRecording = true;
        boolean battleLogChatMessages = true;
        boolean battleLogColoring = true;
        boolean statStages = true;
        boolean speedRange = true;
        boolean screensDisplay = true;
        boolean volatileStatusIcons = true;
        boolean weaknessTooltip = true;
        boolean instantNPCForfeit = false;
        boolean instantWildRun = false;
        boolean autoExpandLog = true;
        boolean controllerNavigation = true;
        boolean bButtonReenterBattle = true;
        boolean typeIcons = true;
        boolean selectionHighlight = true;
        boolean switchTooltips = true;
    }

    /**
     * Reads the settings file, creating it with the defaults when it is missing.
     */
    public static void load() {
        Path file = Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve(FILE_NAME);
        try {
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    Settings loaded = GSON.fromJson(reader, Settings.class);
                    settings = loaded != null ? loaded : new Settings();
                }
            } else {
                settings = new Settings();
                Files.createDirectories(file.getParent());
                try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                    GSON.toJson(settings, writer);
                }
            }
        } catch (Exception e) {
            CobblemonBattleInfoClient.LOGGER.warn("Could not read the client settings: " + e);
            settings = new Settings();
        }
    }

    /** Write battle log files. */
    public static boolean isBattleLogRecordingEnabled() { return settings.battleLogRecording; }

    /** Chat notice after a battle log file is saved. */
    public static boolean isBattleLogChatMessagesEnabled() { return settings.battleLogChatMessages; }

    /** Colour and re-wrap battle message lines. */
    public static boolean isBattleLogColoringEnabled() { return settings.battleLogColoring; }

    /** Stat stage lines on the HUD. */
    public static boolean isStatStagesEnabled() { return settings.statStages; }

    /** Speed range on the HUD. */
    public static boolean isSpeedRangeEnabled() { return settings.speedRange; }

    /** Side screen labels on the HUD. */
    public static boolean isScreensDisplayEnabled() { return settings.screensDisplay; }

    /** Volatile status icons on the HUD. */
    public static boolean isVolatileStatusIconsEnabled() { return settings.volatileStatusIcons; }

    /** Weakness tooltip over opponent tiles. */
    public static boolean isWeaknessTooltipEnabled() { return settings.weaknessTooltip; }

    /** Forfeit a trainer battle from Run without confirmation. */
    public static boolean isInstantNPCForfeitEnabled() { return settings.instantNPCForfeit; }

    /** Run from a wild battle without confirmation. */
    public static boolean isInstantWildRunEnabled() { return settings.instantWildRun; }

    /** Expand the battle message pane once per battle. */
    public static boolean isAutoExpandLogEnabled() { return settings.autoExpandLog; }

    /** Keyboard/controller navigation in the battle screen. */
    public static boolean isControllerNavigationEnabled() { return settings.controllerNavigation; }

    /** B re-opens a minimised battle. */
    public static boolean isBButtonReenterBattleEnabled() { return settings.bButtonReenterBattle; }

    /** Type icons on the switch screen. */
    public static boolean isTypeIconsEnabled() { return settings.typeIcons; }

    /** Highlight of the selected tile. */
    public static boolean isSelectionHighlightEnabled() { return settings.selectionHighlight; }

    /** Moves tooltip on switch tiles. */
    public static boolean isSwitchTooltipsEnabled() { return settings.switchTooltips; }
}
