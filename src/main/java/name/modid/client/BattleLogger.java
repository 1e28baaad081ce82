package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;

import java.io.BufferedWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import name.modid.client.battlelog.BattleLogManager;
import name.modid.client.battlelog.DamageTracker;
import name.modid.client.battlelog.EnhancedBattleLogWidget;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the state of one battle at a time in static fields. A new onBattleStart overwrites
 * currentLog without saving the old one.
 */
public class BattleLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger("BattleLogger");

    // Battle types
    public enum BattleType {
        PVP,    // Player vs Player
        NPC,    // Player vs NPC Trainer
        WILD,   // Player vs Wild Pokemon - we don't record these
        UNKNOWN // Unable to determine yet
    }

    // Current battle state
    private static boolean isRecording = false;
    private static BattleLogEntry currentLog = null;
    private static String currentOpponentName = null;
    private static String currentOpponentUUID = null;
    private static boolean isPvPBattle = false;
    private static BattleType currentBattleType = BattleType.UNKNOWN;

    // Buffer for early messages before battle is fully detected
    private static final List<String> earlyMessageBuffer = new CopyOnWriteArrayList<>();
    /**
     * Buffered lines are kept only while each arrives within EARLY_MESSAGE_TIMEOUT ms of the one
     * before.
     */
    private static long lastEarlyMessageTime = 0;
    private static final long EARLY_MESSAGE_TIMEOUT = 5000; // 5 seconds

    // Storage
    private static final List<BattleLogEntry> recentLogs = new CopyOnWriteArrayList<>();
    /**
     * Both the startup rebuild and each save trim recentLogs to this size.
     */
    private static final int MAX_RECENT_LOGS = 50;
    private static Path logDirectory = null;

    // Initialize the logger
    public static void init() {
        try {
            Path gameDir = Minecraft.getInstance().gameDirectory.toPath();
            logDirectory = gameDir.resolve("cobblemon-battle-logs");
            Files.createDirectories(logDirectory);
            LOGGER.debug("[BattleLogger] Log directory: {}", logDirectory);
            loadRecentLogsIndex();
        } catch (Exception e) {
            LOGGER.error("[BattleLogger] Failed to initialize: {}", e.getMessage());
        }
    }

    // Called when a battle starts - uses multiple detection methods
    public static void onBattleStart() {
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) return;
            // Every battle's log opens at its newest lines
            EnhancedBattleLogWidget.clear();

            // FIRST: Check if the message buffer indicates a wild battle
            BattleType messageBasedType = detectBattleTypeFromMessages();
            LOGGER.debug("[BattleLogger] Message-based detection result: {}, buffer size: {}", messageBasedType, earlyMessageBuffer.size());
            if (!earlyMessageBuffer.isEmpty()) {
                LOGGER.debug("[BattleLogger] First buffered message: '{}'", earlyMessageBuffer.get(0));
            }

            // Get opponent info using multiple methods
            BattleParticipantInfo opponentInfo = getOpponentInfo(battle);

            // This path returns without clearing the early buffer, notifying BattleLogManager or
            // clearing DamageTracker. Every other path does all three.
            if (opponentInfo == null) {
                currentBattleType = BattleType.UNKNOWN;
                isPvPBattle = false;
                isRecording = false;
                LOGGER.warn("[BattleLogger] Could not get opponent info, not recording");
                return;
            }

            LOGGER.debug("[BattleLogger] API-based detection: battleType={}, opponentName='{}', uuid='{}'",
                opponentInfo.battleType, opponentInfo.name, opponentInfo.uuid);

            // Determine actual battle type using both API and message-based detection
            // If either detection method says WILD, we treat it as wild and don't record
            if (opponentInfo.battleType == BattleType.WILD) {
                currentBattleType = BattleType.WILD;
                LOGGER.debug("[BattleLogger] API detected WILD battle - NOT RECORDING");
            } else if (messageBasedType == BattleType.WILD) {
                currentBattleType = BattleType.WILD;
                LOGGER.debug("[BattleLogger] Message detection says WILD battle (first msg is 'Go!') - NOT RECORDING");
            } else {
                currentBattleType = opponentInfo.battleType;
                LOGGER.debug("[BattleLogger] Using API battle type: {}", currentBattleType);
            }

            // Only record PvP and NPC/Trainer battles, not wild battles
            if (currentBattleType == BattleType.PVP || currentBattleType == BattleType.NPC) {
                // Check if battle log recording is enabled in settings
                if (!BattleExtrasConfig.isBattleLogRecordingEnabled()) {
                    // isPvPBattle is still set so that isPvPBattle() reports the battle even when
                    // nothing is written to a file.
                    isPvPBattle = currentBattleType == BattleType.PVP;
                    isRecording = false;
                    earlyMessageBuffer.clear();
                    BattleLogManager.onBattleStart(); // Still notify log manager
                    DamageTracker.clear(); // Clear damage tracker for next battle
                    LOGGER.debug("[BattleLogger] Battle log recording disabled in config, not recording to file");
                    return;
                }

                isPvPBattle = currentBattleType == BattleType.PVP;

                isRecording = true;
                currentOpponentName = opponentInfo.name;
                currentOpponentUUID = opponentInfo.uuid;

                // Start battle log manager (both PvP and NPC)
                BattleLogManager.onBattleStart();
                // Clear damage tracker for new battle
                DamageTracker.clear();

                // Use the player's username
                String playerName = Minecraft.getInstance().player != null
                    ? Minecraft.getInstance().player.getName().getString()
                    : "Unknown";

                // currentLog must exist before any header line is added, because addLogMessage
                // drops lines while it is null.
                currentLog = new BattleLogEntry();
                currentLog.playerName = playerName;
                currentLog.opponentName = currentOpponentName;
                currentLog.opponentUUID = currentOpponentUUID;
                currentLog.battleType = currentBattleType;
                currentLog.startTime = System.currentTimeMillis();
                // Formatted with the default time zone. saveBattleLog formats startTime separately
                // for the file name.
                currentLog.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

                // Get player team (our team)
                currentLog.playerTeam = getSideTeam(battle, true);
                // Get opponent team (will be updated with known Pokemon)
                currentLog.opponentTeam = getSideTeam(battle, false);

                String battleTypeStr = currentBattleType == BattleType.PVP ? "PvP" : "NPC/Trainer";
                LOGGER.debug("[BattleLogger] Started recording {} battle: {} vs {}", battleTypeStr, playerName, currentOpponentName);

                // Add header to log
                addLogMessage("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                addLogMessage("                    BATTLE START");
                addLogMessage("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                addLogMessage("");
                addLogMessage("Battle Type: " + battleTypeStr);
                addLogMessage("Date: " + currentLog.date);
                addLogMessage(playerName + " vs " + currentOpponentName);
                addLogMessage("");
                addLogMessage("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                addLogMessage("");

                // Process any early messages that were buffered before battle was detected
                if (!earlyMessageBuffer.isEmpty()) {
                    LOGGER.debug("[BattleLogger] Replaying {} early messages", earlyMessageBuffer.size());
                    for (String earlyMsg : earlyMessageBuffer) {
                        processAndAddMessage(earlyMsg);
                    }
                    earlyMessageBuffer.clear();
                }
            } else {
                isPvPBattle = false;
                isRecording = false;
                currentBattleType = BattleType.WILD;
                earlyMessageBuffer.clear();
                BattleLogManager.onBattleStart(); // Still notify log manager
                DamageTracker.clear(); // Clear damage tracker for next battle
                LOGGER.debug("[BattleLogger] Wild battle detected, not recording");
            }
        } catch (Exception e) {
            LOGGER.error("[BattleLogger] Error starting battle log: {}", e.getMessage());
        }
    }

    // Called when a battle ends
    public static void onBattleEnd(String result) {
        // Clear battle log manager data
        BattleLogManager.onBattleEnd();
        // Clear damage tracker for next battle
        DamageTracker.clear();

        if (!isRecording || currentLog == null) {
            reset();
            return;
        }

        try {
            currentLog.endTime = System.currentTimeMillis();
            // A null result is written as "Unknown". parseLogFileInfo later reads it back from the
            // "Result: " line.
            currentLog.result = result != null ? result : "Unknown";

            // Add footer to log
            addLogMessage("");
            addLogMessage("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            addLogMessage("                     BATTLE END");
            addLogMessage("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            addLogMessage("");
            addLogMessage("Result: " + currentLog.result);
            addLogMessage("Duration: " + formatDuration(currentLog.endTime - currentLog.startTime));
            addLogMessage("");
            addLogMessage("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

            // Save the log
            saveBattleLog(currentLog);

            LOGGER.debug("[BattleLogger] Battle ended. Result: {}", result);
        } catch (Exception e) {
            LOGGER.error("[BattleLogger] Error ending battle log: {}", e.getMessage());
        } finally {
            // reset() runs even if writing the footer throws, so the next battle does not inherit
            // this battle's log.
            reset();
        }
    }

    // Trainer name awaiting the Pokemon name of a multi-message "sent out [Pokemon]!" pattern
    private static String pendingOpponentName = null;

    // Add a battle message to the current log
    // Messages received before battle is detected are buffered for later processing
    public static void addBattleMessage(String message) {
        if (message == null || message.isEmpty()) return;

        String cleanMessage = message.trim();
        if (cleanMessage.isEmpty()) return;

        // Both flags are checked, since currentLog stays null when recording is off or the battle
        // is wild. Lines then go to the early buffer and are dropped when reset() runs at battle
        // end.
        if (isRecording && currentLog != null) {
            processAndAddMessage(cleanMessage);
        } else {
            // Buffer the message for later processing if battle turns out to be valid
            long now = System.currentTimeMillis();
            // The gap is measured from the last buffered message, not the first. A pause of more
            // than 5000 ms drops everything buffered so far, so older chat lines are not replayed
            // into a later battle.
            if (now - lastEarlyMessageTime > EARLY_MESSAGE_TIMEOUT) {
                earlyMessageBuffer.clear();
            }
            earlyMessageBuffer.add(cleanMessage);
            lastEarlyMessageTime = now;
            LOGGER.debug("[BattleLogger] Buffered early message: '{}'", cleanMessage);
        }
    }

    // Process and add a single message to the log
    private static void processAndAddMessage(String cleanMessage) {
        if (currentLog == null) return;

        String lower = cleanMessage.toLowerCase();

        // Check if this is a continuation of a pending opponent Pokemon name (first message was just name)
        if (pendingOpponentName != null && lower.endsWith("!") && !lower.contains(" ") && Character.isUpperCase(cleanMessage.charAt(0))) {
            String pokemonName = cleanMessage.substring(0, cleanMessage.length() - 1).trim();
            if (!pokemonName.isEmpty() && pokemonName.length() > 1 && pokemonName.length() < 20) {
                addOpponentPokemon(pokemonName);
                LOGGER.debug("[BattleLogger] Tracked opponent Pokemon from standalone name: {}", pokemonName);
            }
            pendingOpponentName = null;
        }
        // Check if this is "out [Pokemon]!" following "[Name]" from "[Name] sent"
        else if (lower.startsWith("out ") && pendingOpponentName != null) {
            // 4 is the length of "out ". endIdx > 0 needs at least one character before the '!'.
            String afterOut = cleanMessage.substring(4);
            int endIdx = afterOut.indexOf('!');
            if (endIdx > 0) {
                String pokemonName = afterOut.substring(0, endIdx).trim();
                addOpponentPokemon(pokemonName);
                LOGGER.debug("[BattleLogger] Tracked opponent Pokemon from 'out' continuation: {}", pokemonName);
            }
            pendingOpponentName = null;
        }
        // Check if this is "sent out [Pokemon]!" following a pending "[Name]"
        else if (lower.startsWith("sent out ") && pendingOpponentName != null) {
            // 9 is the length of "sent out ".
            String afterSentOut = cleanMessage.substring(9);
            int endIdx = afterSentOut.indexOf('!');
            if (endIdx > 0) {
                String pokemonName = afterSentOut.substring(0, endIdx).trim();
                addOpponentPokemon(pokemonName);
                LOGGER.debug("[BattleLogger] Tracked opponent Pokemon from 'sent out' continuation: {}", pokemonName);
            }
            pendingOpponentName = null;
        }
        // Check for full English format: "[Name] sent out [Pokemon]!"
        else if (lower.contains(" sent out ") && !lower.startsWith("go!")) {
            int sentOutIdx = lower.indexOf(" sent out ");
            if (sentOutIdx > 0) {
                String afterSentOut = cleanMessage.substring(sentOutIdx + 10);
                int endIdx = afterSentOut.indexOf('!');
                if (endIdx > 0) {
                    String pokemonName = afterSentOut.substring(0, endIdx).trim();
                    addOpponentPokemon(pokemonName);
                    LOGGER.debug("[BattleLogger] Tracked opponent Pokemon from full 'sent out': {}", pokemonName);
                }
            }
            pendingOpponentName = null;
        }
        // Check for English "[Name] sent" (without "out")
        else if (lower.endsWith(" sent")) {
            int sentIdx = lower.lastIndexOf(" sent");
            if (sentIdx > 0) {
                pendingOpponentName = cleanMessage.substring(0, sentIdx).trim();
                LOGGER.debug("[BattleLogger] Pending 'sent' - waiting for 'out [Pokemon]!' from: {}", pendingOpponentName);
            }
        }
        // Check for English "[Name] sent out" (complete, waiting for Pokemon name)
        else if (lower.endsWith(" sent out")) {
            int sentOutIdx = lower.lastIndexOf(" sent out");
            if (sentOutIdx > 0) {
                pendingOpponentName = cleanMessage.substring(0, sentOutIdx).trim();
                LOGGER.debug("[BattleLogger] Pending 'sent out' - waiting for '[Pokemon]!' from: {}", pendingOpponentName);
            }
        }
        // A message without closing punctuation or battle keywords might be an opponent name
        else if (!lower.contains("'s ") && !lower.endsWith("!") && !lower.endsWith(".") &&
                 !lower.startsWith("go!") && !lower.contains(" used ") && !lower.contains("fainted") &&
                 !lower.contains("turn") && !lower.equals("")) {
            pendingOpponentName = cleanMessage;
        }
        else {
            pendingOpponentName = null;
        }

        // Try to extract opponent's Pokemon from battle messages regardless
        trackOpponentPokemonFromMessage(cleanMessage);

        // Add turn separator for better readability
        if (lower.matches("turn \\d+.*")) {
            addLogMessage("");
            addLogMessage("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        }

        // Add the actual message
        addLogMessage(cleanMessage);
    }

    // Try to extract opponent's Pokemon names from battle messages
    private static void trackOpponentPokemonFromMessage(String message) {
        if (currentLog == null) return;

        String playerName = currentLog.playerName;
        if (playerName == null || playerName.isEmpty()) return;

        String lower = message.toLowerCase();

        // Only track from "sent out", "used" or "on ...!" type messages to avoid false positives
        boolean isSentOutMessage = lower.contains("sent out ");
        boolean isUsedMessage = lower.contains(" used ");
        boolean isOnTargetMessage = lower.contains(" on ") && lower.endsWith("!");

        if (!isSentOutMessage && !isUsedMessage && !isOnTargetMessage) {
            return;
        }

        // Look for patterns like "[Name]'s [Pokemon] used"
        // We need to find tokens that look like Pokemon names (capitalized, not the player's name)
        int apostropheIdx = message.indexOf("'s ");
        while (apostropheIdx > 0) {
            // Get the text before 's (might be owner name)
            String beforeApostrophe = message.substring(0, apostropheIdx);
            // The owner is all the text before "'s ", e.g. "Abc used Def on Ghi". The endsWith
            // check below treats that as the player's own Pokemon when it ends with the player's
            // name.
            String ownerName = beforeApostrophe;
            if (ownerName.toLowerCase().startsWith("on ")) {
                ownerName = ownerName.substring(3);
            }

            // If owner is not the player, the Pokemon is from opponent's team
            if (!ownerName.equals(playerName) && !ownerName.endsWith(playerName)) {
                // Get the word after 's
                String afterApostrophe = message.substring(apostropheIdx + 3);
                int endIdx = -1;
                for (int i = 0; i < afterApostrophe.length(); i++) {
                    char c = afterApostrophe.charAt(i);
                    // The name ends at the first space, '!', '.' or apostrophe. If that comes
                    // first (endIdx 0), the whole trimmed remainder is used.
                    if (c == ' ' || c == '!' || c == '.' || c == '\'') {
                        endIdx = i;
                        break;
                    }
                }

                String pokemonName;
                if (endIdx > 0) {
                    pokemonName = afterApostrophe.substring(0, endIdx).trim();
                } else {
                    pokemonName = afterApostrophe.trim();
                }

                // Validate that this looks like a Pokemon name (capitalized, reasonable length)
                if (!pokemonName.isEmpty() && pokemonName.length() > 1 && pokemonName.length() < 20 &&
                    Character.isUpperCase(pokemonName.charAt(0))) {
                    addOpponentPokemon(pokemonName);
                }
            }

            // Find next occurrence of 's in the message
            apostropheIdx = message.indexOf("'s ", apostropheIdx + 3);
        }
    }

    // Add an opponent Pokemon to the team list if not already there
    private static void addOpponentPokemon(String pokemonName) {
        if (pokemonName == null || pokemonName.isEmpty() || currentLog == null) {
            return;
        }

        // Clean up the pokemon name (use the text inside parentheses if present)
        if (pokemonName.contains("(") && pokemonName.contains(")")) {
            int parenStart = pokemonName.indexOf('(');
            int parenEnd = pokemonName.indexOf(')');
            if (parenEnd > parenStart) {
                pokemonName = pokemonName.substring(parenStart + 1, parenEnd).trim();
            }
        }

        // Filter out common battle terms and messages that are NOT Pokemon names
        String lowerName = pokemonName.toLowerCase();
        Set<String> blacklist = Set.of(
            // Abilities
            "drizzle", "drought", "intimidate", "pressure", "levitate", "synchronize",
            "blaze", "torrent", "overgrow", "swarm", "guts", "marvel", "scale",
            // Game terms
            "hp", "attack", "defense", "special", "speed", "accuracy", "evasion", "evasiveness",
            "stat", "stats", "turn", "move", "moves", "ability", "type", "types",
            "team", "power", "effect", "effects", "status", "condition",
            // Common words that appear capitalized
            "the", "and", "for", "was", "has", "had", "will", "can", "lost", "restored",
            "rose", "fell", "sharply", "harshly", "drastically"
        );

        // The check uses the lowercased name, so capitalization does not get past the list.
        if (blacklist.contains(lowerName)) {
            return;
        }

        // Add to opponent team if not already present
        if (!pokemonName.isEmpty()) {
            // Capitalize first letter for consistency
            String capitalizedName = pokemonName.substring(0, 1).toUpperCase() + pokemonName.substring(1).toLowerCase();
            if (!currentLog.opponentTeam.contains(capitalizedName)) {
                currentLog.opponentTeam.add(capitalizedName);
                LOGGER.debug("[BattleLogger] Added opponent Pokemon to team: {}", capitalizedName);
            }
        }
    }

    // Add message to current log
    private static void addLogMessage(String message) {
        if (currentLog != null) {
            currentLog.messages.add(message);
        }
    }

    // Save a battle log to file
    private static void saveBattleLog(BattleLogEntry log) {
        // If init fails again, logDirectory stays null. The resolve below then throws and is
        // caught, so nothing is saved.
        if (logDirectory == null) {
            init();
        }

        try {
            // The file name uses the start time to the second. The same player and opponent in the
            // same second map to the same name, and newBufferedWriter with no options truncates an
            // existing file.
            String dateStr = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date(log.startTime));
            String safeName = sanitizeFileName(log.opponentName);

            // Add prefix based on battle type for easy identification
            String prefix = log.battleType == BattleType.PVP ? "PvP" : (log.battleType == BattleType.NPC ? "NPC" : "Battle");
            String fileName = String.format("%s_%sVs%s_%s.txt", prefix, sanitizeFileName(log.playerName), safeName, dateStr);
            Path logFile = logDirectory.resolve(fileName);

            log.fileName = fileName;

            // Write log file
            try (BufferedWriter writer = Files.newBufferedWriter(logFile, StandardCharsets.UTF_8)) {
                for (String line : log.messages) {
                    writer.write(line);
                    writer.newLine();
                }
            }

            // Add to recent logs
            recentLogs.add(0, log);
            while (recentLogs.size() > MAX_RECENT_LOGS) {
                recentLogs.remove(recentLogs.size() - 1);
            }

            saveRecentLogsIndex();
            LOGGER.debug("[BattleLogger] Saved battle log: {}", fileName);

            // Notify player (only if enabled and we have a player)
            if (Minecraft.getInstance().player != null &&
                BattleExtrasConfig.isBattleLogRecordingEnabled() &&
                BattleExtrasConfig.isBattleLogChatMessagesEnabled()) {
                Minecraft.getInstance().player.displayClientMessage(
                    Component.translatable("message.cobblemon-battle-extras.battle_log.saved", fileName),
                    false
                );
            }
        } catch (Exception e) {
            LOGGER.error("[BattleLogger] Failed to save battle log: {}", e.getMessage());
        }
    }

    // Detect battle type from early messages
    private static BattleType detectBattleTypeFromMessages() {
        if (earlyMessageBuffer.isEmpty()) {
            return BattleType.UNKNOWN;
        }

        // Check for "sent out" message (indicates NPC/Trainer battle)
        // Format: "[Trainer] sent out [Pokemon]!" (may be split into two messages)
        for (int i = 0; i < earlyMessageBuffer.size(); i++) {
            String msg = earlyMessageBuffer.get(i);
            String lower = msg.toLowerCase().trim();

            // Check for split message: "[Name] sent" followed by "out [Pokemon]!"
            if (lower.endsWith(" sent") || lower.endsWith("sent")) {
                if (i + 1 < earlyMessageBuffer.size()) {
                    String nextMsg = earlyMessageBuffer.get(i + 1).toLowerCase().trim();
                    if (nextMsg.startsWith("out ")) {
                        LOGGER.debug("[BattleLogger] Detected split 'sent' + 'out' pattern - NPC/Trainer battle");
                        return BattleType.NPC;
                    }
                }
            }

            // Check for full "sent out" in single message
            if (lower.contains("sent out")) {
                LOGGER.debug("[BattleLogger] Detected 'sent out' in message - NPC/Trainer battle");
                return BattleType.NPC;
            }
        }

        // Check for "Go!" message (indicates wild battle)
        // Format: "Go! [Pokemon]!"
        for (int idx = 0; idx < earlyMessageBuffer.size(); idx++) {
            String msg = earlyMessageBuffer.get(idx);
            String lower = msg.toLowerCase().trim();

            // Only consider messages that look like battle action messages
            if (!lower.isEmpty() && (lower.contains("!") || lower.contains(".") || lower.contains("turn"))) {
                // Any buffered line starting with "go!" counts; it always contains '!' and so
                // always passes the filter above.
                if (lower.startsWith("go!")) {
                    LOGGER.debug("[BattleLogger] Detected 'Go!' as first action message - WILD battle");
                    return BattleType.WILD;
                }
            }
        }

        // No clear indication in the buffered messages
        return BattleType.UNKNOWN;
    }

    // Get opponent information using Cobblemon's Battle API
    private static BattleParticipantInfo getOpponentInfo(ClientBattle battle) {
        try {
            ClientBattleSide side1 = battle.getSide1();
            ClientBattleSide side2 = battle.getSide2();

            if (side1 == null || side2 == null) {
                return null;
            }

            // Determine which side is the player's
            // The player's Pokemon are in the first unanswered action request's active Pokemon
            SingleActionRequest request = battle.getFirstUnansweredRequest();
            // With no unanswered request, side1 is assumed to be the player's. Actors are matched
            // by reference, not by equality.
            boolean side1IsPlayer = true;

            if (request != null && request.getActivePokemon() != null) {
                ClientBattleActor requestActor = request.getActivePokemon().getActor();
                // Check if an actor in side1 matches the request actor
                side1IsPlayer = side1.getActors().stream()
                    .anyMatch(sideActor -> sideActor == requestActor);
            }

            // Return the opponent's side
            ClientBattleSide opponentSide = side1IsPlayer ? side2 : side1;

            // Get the first actor from opponent side
            List<ClientBattleActor> actors = opponentSide.getActors();
            if (actors.isEmpty()) {
                return null;
            }

            ClientBattleActor firstActor = actors.get(0);
            BattleParticipantInfo info = new BattleParticipantInfo();

            // Try multiple methods to get the name
            try {
                // Try getDisplayName first
                Method getDisplayName = firstActor.getClass().getMethod("getDisplayName");
                Object displayName = getDisplayName.invoke(firstActor);
                if (displayName != null) {
                    try {
                        Method getString = displayName.getClass().getMethod("getString");
                        info.name = (String) getString.invoke(displayName);
                    } catch (Exception e) {
                        info.name = displayName.toString();
                    }
                }
            } catch (Exception e) {
                // Try getName as fallback
                try {
                    Method getName = firstActor.getClass().getMethod("getName");
                    Object nameValue = getName.invoke(firstActor);
                    if (nameValue != null) {
                        info.name = nameValue.toString();
                    }
                } catch (Exception ex) {
                    // Ignore
                }
            }

            // Try to get UUID
            try {
                Method getUuid = firstActor.getClass().getMethod("getUuid");
                Object uuid = getUuid.invoke(firstActor);
                if (uuid != null) {
                    info.uuid = uuid.toString();
                }
            } catch (Exception e) {
                // Try getPlayerUUID as fallback
                try {
                    Method getPlayerUUID = firstActor.getClass().getMethod("getPlayerUUID");
                    Object uuid = getPlayerUUID.invoke(firstActor);
                    if (uuid != null) {
                        info.uuid = uuid.toString();
                    }
                } catch (Exception ex) {
                    // Ignore
                }
            }

            // Determine battle type from actor's getType() method
            boolean hasValidUuid = info.uuid != null && !info.uuid.isEmpty() &&
                                   !info.uuid.equals("00000000-0000-0000-0000-000000000000");
            boolean isPlayerActor = false;
            boolean isWildActor = false;
            String actorTypeString = "UNKNOWN";

            try {
                // The string form is uppercased so it matches the constant names whatever case the
                // type prints in.
                Object actorType = firstActor.getType();
                if (actorType != null) {
                    actorTypeString = actorType.toString().toUpperCase();
                }
                isPlayerActor = actorTypeString.equals("PLAYER");
                isWildActor = actorTypeString.equals("WILD");
                LOGGER.debug("[BattleLogger] Opponent actor type: {}, isPlayer: {}, isWild: {}", actorTypeString, isPlayerActor, isWildActor);
            } catch (Exception e) {
                // Fallback to UUID-based detection if getType() fails
                isPlayerActor = hasValidUuid;
                LOGGER.debug("[BattleLogger] Failed to get actor type, fallback to UUID check: hasValidUuid={}", hasValidUuid);
            }

            // Fallback name if still not found
            if (info.name == null || info.name.isEmpty()) {
                info.name = "Opponent";
            }

            String lowerName = info.name.toLowerCase();

            // First check: explicit WILD actor type from getType()
            if (isWildActor) {
                info.battleType = BattleType.WILD;
                LOGGER.debug("[BattleLogger] Detected WILD battle from actor type");
            }
            // Second check: name-based wild battle detection (fallback)
            else if (lowerName.contains("wild")) {
                info.battleType = BattleType.WILD;
                LOGGER.debug("[BattleLogger] Detected WILD battle from name containing 'wild'");
            }
            // Third check: PLAYER actor with valid UUID = PvP
            else if (isPlayerActor && hasValidUuid) {
                info.battleType = BattleType.PVP;
                LOGGER.debug("[BattleLogger] Detected PVP battle from PLAYER actor type with valid UUID");
            }
            // Fourth check: NPC/Trainer battles
            else if (actorTypeString.equals("NPC")) {
                info.battleType = BattleType.NPC;
                LOGGER.debug("[BattleLogger] Detected NPC battle from actor type: opponent name = {}", info.name);
            }
            // Fallback - check if we have a meaningful opponent name (not generic)
            else if (!lowerName.isEmpty() && !lowerName.equals("opponent")) {
                info.battleType = BattleType.NPC;
                LOGGER.debug("[BattleLogger] Detected NPC battle from name: opponent name = {}", info.name);
            }
            // Fallback - if we got a valid name (not empty, not the generic fallback, not null), consider it NPC
            else if (!lowerName.isEmpty() && !lowerName.equals("opponent") && !lowerName.equals("unknown")) {
                info.battleType = BattleType.NPC;
                LOGGER.warn("[BattleLogger] Unknown actor type '{}', but treating as NPC due to name: {}", actorTypeString, info.name);
            }
            // Unknown - don't record
            else {
                info.battleType = BattleType.UNKNOWN;
                LOGGER.debug("[BattleLogger] Unknown battle type");
            }

            return info;
        } catch (Exception e) {
            LOGGER.error("[BattleLogger] Error getting opponent info: {}", e.getMessage());
            return null;
        }
    }

    // Get a side's team using Battle API
    private static List<String> getSideTeam(ClientBattle battle, boolean isPlayerSide) {
        List<String> team = new ArrayList<>();

        try {
            ClientBattleSide side1 = battle.getSide1();
            ClientBattleSide side2 = battle.getSide2();

            // Determine which side is the player's
            SingleActionRequest request = battle.getFirstUnansweredRequest();
            // Same side detection as getOpponentInfo. A null side1 with a pending request throws
            // and lands in the catch, which gives the tracked team for the opponent and an empty
            // list for the player.
            boolean side1IsPlayer = true;

            if (request != null && request.getActivePokemon() != null) {
                ClientBattleActor requestActor = request.getActivePokemon().getActor();
                side1IsPlayer = side1.getActors().stream()
                    .anyMatch(sideActor -> sideActor == requestActor);
            }

            // Get the target side
            ClientBattleSide targetSide = isPlayerSide
                ? (side1IsPlayer ? side1 : side2)
                : (side1IsPlayer ? side2 : side1);

            if (targetSide == null) {
                // If opponent's side is null, try to use the tracked opponent Pokemon
                if (!isPlayerSide) {
                    return formatTrackedOpponentTeam();
                }
                return team;
            }

            // Get all Pokemon from the side
            List<ClientBattleActor> actors = targetSide.getActors();
            for (ClientBattleActor actor : actors) {
                try {
                    // Try to get all Pokemon
                    Method getPokemon = actor.getClass().getMethod("getPokemon");
                    Object pokemonList = getPokemon.invoke(actor);

                    if (pokemonList instanceof Iterable) {
                        for (Object pokemon : (Iterable<?>) pokemonList) {
                            String pokemonName = getPokemonDisplayName(pokemon);
                            if (pokemonName != null && !pokemonName.isEmpty()) {
                                team.add(pokemonName);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Fallback: just get active Pokemon
                    try {
                        Method getActive = actor.getClass().getMethod("getActivePokemon");
                        Object activeList = getActive.invoke(actor);

                        if (activeList instanceof Iterable) {
                            for (Object active : (Iterable<?>) activeList) {
                                Method getBattlePokemon = active.getClass().getMethod("getBattlePokemon");
                                Object battlePokemon = getBattlePokemon.invoke(active);
                                if (battlePokemon != null) {
                                    String battleName = getPokemonDisplayName(battlePokemon);
                                    if (battleName != null && !team.contains(battleName)) {
                                        team.add(battleName);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex2) {
                        // Ignore
                    }
                }
            }

            // If we still don't have opponent team data, use tracked Pokemon
            if (!isPlayerSide && team.isEmpty()) {
                return formatTrackedOpponentTeam();
            }
        } catch (Exception e) {
            LOGGER.debug("[BattleLogger] Error getting team: {}", e.getMessage());
            // For opponent team, use tracked Pokemon as fallback
            if (!isPlayerSide) {
                return formatTrackedOpponentTeam();
            }
        }

        return team;
    }

    // Format tracked opponent Pokemon names with capitalization
    private static List<String> formatTrackedOpponentTeam() {
        List<String> formatted = new ArrayList<>();
        // Only the first letter is raised; the rest keeps its case, unlike addOpponentPokemon,
        // which lowers it.
        for (String trackedName : BattleMessageSubscriber.getTrackedOpponentPokemon()) {
            if (trackedName != null && !trackedName.isEmpty()) {
                // Capitalize first letter for consistency
                String capitalized = trackedName.substring(0, 1).toUpperCase() + trackedName.substring(1);
                formatted.add(capitalized);
            }
        }
        return formatted;
    }

    // Get Pokemon display name using reflection
    private static String getPokemonDisplayName(Object pokemon) {
        try {
            // Try getDisplayName() first
            try {
                // getDisplayName returning null falls through to getName rather than ending the
                // search. Returns null when every method fails, and callers skip null.
                Method getDisplayName = pokemon.getClass().getMethod("getDisplayName");
                Object displayName = getDisplayName.invoke(pokemon);
                if (displayName != null) {
                    try {
                        Method getString = displayName.getClass().getMethod("getString");
                        return (String) getString.invoke(displayName);
                    } catch (Exception e) {
                        return displayName.toString();
                    }
                }
            } catch (Exception e) {
                // Try next method
            }

            // Try getName() as fallback
            try {
                Method getName = pokemon.getClass().getMethod("getName");
                Object nameValue = getName.invoke(pokemon);
                if (nameValue != null) {
                    return nameValue.toString();
                }
            } catch (Exception e) {
                // Try next method
            }

            // Try getSpecies() as fallback
            try {
                Method getSpecies = pokemon.getClass().getMethod("getSpecies");
                Object species = getSpecies.invoke(pokemon);
                if (species != null) {
                    Method getName = species.getClass().getMethod("getName");
                    Object nameValue = getName.invoke(species);
                    if (nameValue != null) {
                        return formatPokemonName(nameValue.toString());
                    }
                }
            } catch (Exception e) {
                // Give up
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    // Format Pokemon name (remove namespace prefix and capitalize)
    private static String formatPokemonName(String rawName) {
        if (rawName == null || rawName.isEmpty()) {
            return rawName;
        }
        if (rawName.contains(":")) {
            // Drops everything up to the first ':', e.g. "ns:ABCD" gives "Abcd". "ns:" leaves an
            // empty string and the substring throws, which the caller turns into null.
            rawName = rawName.substring(rawName.indexOf(":") + 1);
        }
        return rawName.substring(0, 1).toUpperCase() + rawName.substring(1).toLowerCase();
    }

    // Format duration in milliseconds to readable string
    private static String formatDuration(long millis) {
        // Truncates to whole seconds, e.g. 125000 ms gives "2 min 5 sec" and 59999 ms gives "59
        // sec".
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;

        if (minutes > 0) {
            return String.format("%d min %d sec", minutes, seconds);
        } else {
            return String.format("%d sec", seconds);
        }
    }

    // Sanitize filename
    private static String sanitizeFileName(String name) {
        if (name == null) return "Unknown";
        // Every character outside letters, digits, '_' and '-' becomes '_', e.g. "A b.c" gives
        // "A_b_c". This is why parseLogFileInfo has to rejoin '_' parts.
        return name.replaceAll("[^a-zA-Z0-9_-]", "_");
    }

    // Reset battle state
    private static void reset() {
        // currentBattleType and lastEarlyMessageTime are not reset here.
        isRecording = false;
        currentLog = null;
        currentOpponentName = null;
        currentOpponentUUID = null;
        isPvPBattle = false;
        earlyMessageBuffer.clear();
        pendingOpponentName = null;
    }

    // === Public getters ===

    public static boolean isRecording() {
        return isRecording;
    }

    public static boolean isPvPBattle() {
        return isPvPBattle;
    }

    public static List<BattleLogEntry> getRecentLogs() {
        // A new list, so callers can modify it without touching recentLogs; the entries themselves
        // are shared.
        return new ArrayList<>(recentLogs);
    }

    public static Path getLogDirectory() {
        if (logDirectory == null) {
            init();
        }
        return logDirectory;
    }

    public static List<String> loadBattleLog(String fileName) {
        List<String> lines = new ArrayList<>();
        try {
            // A null logDirectory or a missing file both give an empty list.
            Path logFile = logDirectory.resolve(fileName);
            if (Files.exists(logFile)) {
                lines = Files.readAllLines(logFile, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            LOGGER.error("[BattleLogger] Error loading log: {}", e.getMessage());
        }
        return lines;
    }

    public static List<BattleLogEntry> getAllLogs() {
        List<BattleLogEntry> logs = new ArrayList<>();
        try {
            if (logDirectory == null) init();

            // Look for all battle log files with prefixes
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(logDirectory, "PvP_*.txt")) {
                for (Path file : stream) {
                    BattleLogEntry entry = parseLogFileInfo(file, BattleType.PVP);
                    if (entry != null) logs.add(entry);
                }
            }

            try (DirectoryStream<Path> stream = Files.newDirectoryStream(logDirectory, "NPC_*.txt")) {
                for (Path file : stream) {
                    BattleLogEntry entry = parseLogFileInfo(file, BattleType.NPC);
                    if (entry != null) logs.add(entry);
                }
            }

            // Also check for files with the BattleLog_ prefix
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(logDirectory, "BattleLog_*.txt")) {
                for (Path file : stream) {
                    BattleLogEntry entry = parseLogFileInfo(file, BattleType.PVP);
                    if (entry != null) logs.add(entry);
                }
            }

            // Newest first by startTime; entries with no parsed date keep 0 and come last.
            logs.sort((a, b) -> Long.compare(b.startTime, a.startTime));
        } catch (Exception e) {
            LOGGER.error("[BattleLogger] Error listing logs: {}", e.getMessage());
        }
        return logs;
    }

    private static BattleLogEntry parseLogFileInfo(Path file, BattleType battleType) {
        try {
            String fileName = file.getFileName().toString();
            BattleLogEntry entry = new BattleLogEntry();
            entry.fileName = fileName;
            entry.battleType = battleType;

            // Parse from filename: [Type]_PlayerVsOpponent_DATE_TIME.txt or BattleLog_PlayerVsOpponent_DATE_TIME.txt
            String withoutExt = fileName.replace(".txt", "");
            String[] parts = withoutExt.split("_");

            if (parts.length >= 3) {
                // Format: Type_PlayerVsOpponent_YYYY-MM-DD_HH-mm-ss
                // Names may hold '_' (sanitized): the date and time are the last two parts
                String vsPart = String.join("_", Arrays.copyOfRange(parts, 1, Math.max(2, parts.length - 2)));
                int vsIndex = vsPart.indexOf("Vs");
                if (vsIndex > 0) {
                    entry.playerName = vsPart.substring(0, vsIndex);
                    entry.opponentName = vsPart.substring(vsIndex + 2);
                }

                // A date is parsed only when there are four or more parts. With three, startTime
                // stays 0 and the entry sorts after every dated one in getAllLogs.
                if (parts.length >= 4) {
                    String dateStr = parts[parts.length - 2] + "_" + parts[parts.length - 1];
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                        Date date = sdf.parse(dateStr);
                        entry.startTime = date.getTime();
                        entry.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                    } catch (Exception e) {
                        // If the name parts don't parse as a timestamp, the file's modification
                        // time stands in for the start time.
                        entry.startTime = Files.getLastModifiedTime(file).toMillis();
                        entry.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(entry.startTime));
                    }
                }
            }

            // Try to read result from file content
            try {
                // Each file is read in full only to find its first "Result: " line; 8 is the
                // length of that prefix.
                List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
                for (String line : lines) {
                    if (line.startsWith("Result: ")) {
                        entry.result = line.substring(8);
                        break;
                    }
                }
            } catch (Exception e) {
                // Ignore
            }

            return entry;
        } catch (Exception e) {
            return null;
        }
    }

    private static void loadRecentLogsIndex() {
        recentLogs.clear();
        // Rebuilt from the files on disk and trimmed to the MAX_RECENT_LOGS newest. init sets
        // logDirectory before calling this, so getAllLogs does not call init again.
        recentLogs.addAll(getAllLogs());
        while (recentLogs.size() > MAX_RECENT_LOGS) {
            recentLogs.remove(recentLogs.size() - 1);
        }
    }

    private static void saveRecentLogsIndex() {
        // Index is rebuilt from files in loadRecentLogsIndex
    }

    public static boolean deleteLog(String fileName) {
        try {
            // A null logDirectory throws here and is caught, giving false. true only when a file
            // was actually deleted; the matching in-memory entry is dropped by file name.
            Path logFile = logDirectory.resolve(fileName);
            if (Files.exists(logFile)) {
                Files.delete(logFile);
                recentLogs.removeIf(log -> fileName.equals(log.fileName));
                return true;
            }
        } catch (Exception e) {
            LOGGER.error("[BattleLogger] Error deleting log: {}", e.getMessage());
        }
        return false;
    }

    // === Internal classes ===

    private static class BattleParticipantInfo {
        String name;
        String uuid;
        BattleType battleType = BattleType.UNKNOWN;
    }

    public static class BattleLogEntry {
        /**
         * Fields default to empty strings, so display methods never print "null" for entries
         * parsed from file names that did not split.
         */
        public String playerName = "";
        public String opponentName = "";
        public String opponentUUID = "";
        public String date = "";
        public String result = "";
        public String fileName = "";
        public BattleType battleType = BattleType.UNKNOWN;
        public long startTime = 0;
        public long endTime = 0;
        public List<String> playerTeam = new ArrayList<>();
        public List<String> opponentTeam = new ArrayList<>();
        public List<String> messages = new ArrayList<>();

        public String getDisplayTitle() {
            String prefix = battleType == BattleType.PVP ? "[PvP] " : (battleType == BattleType.NPC ? "[NPC] " : "");
            return prefix + playerName + " vs " + opponentName;
        }

        public String getShortDate() {
            // The first 10 characters are the date part of "yyyy-MM-dd HH:mm:ss".
            if (date.length() > 10) {
                return date.substring(0, 10);
            }
            return date;
        }

        public boolean isPvP() {
            return battleType == BattleType.PVP;
        }

        public boolean isNPC() {
            return battleType == BattleType.NPC;
        }
    }
}
