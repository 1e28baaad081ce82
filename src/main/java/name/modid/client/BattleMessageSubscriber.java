package name.modid.client;

import com.cobblemon.mod.common.net.messages.client.battle.BattleTransformPokemonPacket;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to battle messages and tracks battle state.
 */
public class BattleMessageSubscriber {

    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    // Names of the toggles that control translation-key parsing and its diagnostics.
    // System properties:
    //  - -Dbattleextras.debugKeys=true
    //  - -Dbattleextras.legacyParsing=true
    //  - -Dbattleextras.keyParsing=false
    //  - -Dbattleextras.debugKeysFilter=...
    // Environment variables:
    //  - BATTLEEXTRAS_DEBUG_KEYS=true
    //  - BATTLEEXTRAS_LEGACY_PARSING=true
    //  - BATTLEEXTRAS_KEY_PARSING=false
    //  - BATTLEEXTRAS_DEBUG_KEYS_FILTER=...
    private static final String PROP_DEBUG_KEYS = "battleextras.debugKeys";
    private static final String PROP_LEGACY_PARSING = "battleextras.legacyParsing";
    private static final String PROP_KEY_PARSING = "battleextras.keyParsing";

    private static final String ENV_DEBUG_KEYS = "BATTLEEXTRAS_DEBUG_KEYS";
    private static final String PROP_DEBUG_KEYS_FILTER = "battleextras.debugKeysFilter";
    private static final String ENV_DEBUG_KEYS_FILTER = "BATTLEEXTRAS_DEBUG_KEYS_FILTER";
    private static final String ENV_LEGACY_PARSING = "BATTLEEXTRAS_LEGACY_PARSING";
    private static final String ENV_KEY_PARSING = "BATTLEEXTRAS_KEY_PARSING";

    // Weather/Terrain tracking
    private static String currentWeather = "";
    private static String currentTerrain = "";
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;
    private static int terrainStartTurn = 0; // Turn on which the terrain started

    // Weather being newly set this turn
    private static boolean weatherJustSet = false;

    // Per-Pokémon state tracking (sided: "player_name" or "opponent_name")
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Integer>> pendingBatonPassStats = new ConcurrentHashMap<>(); // Stats being passed
    private static final Map<String, Map<String, Integer>> screens = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Integer>> hazards = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> leechSeeded = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> aquaRing = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> hasSubstitute = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> confused = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> identified = new ConcurrentHashMap<>(); // Foresighted/Miracle Eye (no-avoidance)

    // Trick Room tracking (battle-wide effect)
    private static int trickRoomTurns = 0;

    // Tailwind tracking: turns remaining per side (0 = not active)
    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>();

    // Tera state tracking (Gen 9)
    private static final Map<String, String> terastallized = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>(); // Soak - changes Pokemon to Water-type
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>(); // Burn Up - Fire-type lost, immune to Fire moves
    private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>(); // Double Shock - Electric-type lost, immune to Electric moves
    private static String pendingBurnUpPokemon = null; // Track pending Burn Up (waiting for sided key)
    private static String pendingDoubleShockPokemon = null; // Track pending Double Shock (waiting for sided key)
    private static final Map<String, String> lastBurnUpDoubleShockSide = new ConcurrentHashMap<>(); // Remember which side for Burn Up/Double Shock ("player" or "opponent")
    private static String pendingSoakPokemon = null; // Track which Pokemon is being soaked
    private static String pendingSoakTarget = null; // Track the actual target from "changed to Water-type!" message
    private static String pendingTeraPokemon = null; // Track which Pokemon is terastallizing (for sided key)

    // Type-removal and levitation tracking (Roost/Magnet Rise/Telekinesis)
    private static final Map<String, Integer> roosted = new ConcurrentHashMap<>();
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>();
    private static String pendingMagnetRisePokemon = null;

    // Telekinesis tracking
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>();
    private static String pendingTelekinesisMessage = null;

    // Heal Block / Embargo tracking
    private static String pendingHealBlockPokemon = null;
    private static String pendingEmbargoPokemon = null;

    // Side-based screens (per-side tracking)
    private static String pendingSafeguardSide = null; // Track which side getting Safeguard
    private static String pendingLuckyChantSide = null; // Track which side getting Lucky Chant
    private static String pendingMistSide = null; // Track which side getting Mist

    // Send-out tracking
    private static String pendingSendOutTrainer = null; // "opponent" or "player"

    // Transform tracking (for showing type after Transform)
    private static String pendingTransformTypePokemon = null; // Pokemon that is transforming
    private static String pendingTransformTypeName = null; // Type from "its type effective against..."
    // All types a Pokemon can have
    private static final String[] ALL_TYPES = { "Normal", "Fire", "Water", "Electric", "Grass", "Ice", "Fighting",
            "Poison", "Ground", "Flying", "Psychic", "Bug", "Rock", "Ghost", "Dragon", "Dark", "Steel", "Fairy" };
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>(); // Map<sidedKey, type> - type
                                                                                           // from Transform only

    // Add Type tracking (Trick-or-Treat/Forest's Curse)
    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>(); // Map<sidedKey, type> - type added
                                                                                     // by move

    // Type Reflection tracking (Conversion 2)
    private static final Map<String, List<String>> reflectTypes = new ConcurrentHashMap<>(); // Map<sidedKey, types>
    private static String pendingAddedType = null; // Type being added (from move)
    private static String pendingReflectTypePokemon = null; // Pokemon using Conversion 2
    private static String pendingReflectTypeTarget = null; // Target being reflected


    // Smack Down / Thousand Arrows grounding
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();

    // Stat change message buffering
    private static final StringBuilder statChangeBuffer = new StringBuilder();
    private static long lastStatChangeMessageTime = 0;
    private static final long STAT_CHANGE_BUFFER_TIMEOUT_MS = 100; // Buffer for 100ms

    // Field effects
    private static int gravityTurns = 0;
    private static int wonderRoomTurns = 0;
    private static int magicRoomTurns = 0;

    // Embargo/Heal Block counters
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();

    // Item tracking
    private static boolean hasLightClay = false;
    private static boolean hasWeatherRock = false;
    private static int weatherStartTurn = 0;

    // Mega Evolution tracking (per-Pokémon)
    private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();

    // Meloetta Relic Song form tracking (Pirouette <-> Aria)
    private static final Map<String, String> meloettaForm = new ConcurrentHashMap<>();
    private static String pendingMeloettaFormPokemon = null;

    // PP tracking
    // Outer key = sidedPokemonKey, inner key = move name (lowercase), value = [current PP, max PP]
    private static final Map<String, Map<String, int[]>> pokemonMovePP = new ConcurrentHashMap<>();

    // Subscription state
    private static boolean subscribed = false;
    private static Object lastBattle = null;
    private static int tickCounter = 0;
    private static int lastTurnNumber = 0;
    private static int currentTurnNumber = 0;

    // Party sizes
    private static int playerPokemonCount = 0;
    private static int opponentPokemonCount = 0;
    private static String lastPokemonName = null;

    // Message tracking
    private static String pendingStatMessage = null;
    private static long lastMessageTime = 0;
    private static final StringBuilder messageBuffer = new StringBuilder();
    private static long lastBufferMessageTime = 0;
    private static final long MESSAGE_BUFFER_TIMEOUT = 100;

    /**
     * Create a sided Pokemon key: "player_name" or "opponent_name"
     * This prevents species clones (e.g., both trainers having Sharpedo) from sharing state.
     *
     * @param side "player", "opponent", or null/empty (uses "unknown")
     * @param pokemonName The Pokemon name/species
     * @return Sided key like "player_greninja" or "opponent_sharpedo", or null if pokemonName is null
     */
    private static String makeSidedKey(String side, String pokemonName) {
        if (pokemonName == null)
            return null;

        // If side is not provided, fall back to a generic key
        String safeSide = (side == null || side.isEmpty()) ? "unknown" : side.toLowerCase();
        return safeSide + "_" + pokemonName.toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Best-effort determination of sidedness using owner/trainer text when provided.
     * Tries the owner lookup with the full text and the lowercase name first, then parses the
     * owner from text like "Owner's Sharpedo", then falls back to the known rosters.
     */
    private static String determineSideFromFullText(String pokemonFullText, String pokemonLower) {
        String side = null;
        if (pokemonFullText != null) {
            side = ownerTextToSide.get(pokemonFullText.toLowerCase(java.util.Locale.ROOT));
        }
        if (side == null && pokemonLower != null) {
            side = ownerTextToSide.get(pokemonLower);
        }
        // Fallback: parse owner text from full text like "Owner's Sharpedo" -> "Owner"
        if (side == null && pokemonFullText != null) {
            if (pokemonFullText.contains("'s ") && localPlayerName != null) {
                int apostropheIdx = pokemonFullText.indexOf("'s ");
                if (apostropheIdx > 0) {
                    String ownerName = pokemonFullText.substring(0, apostropheIdx);
                    if (ownerName.equalsIgnoreCase(localPlayerName)) {
                        side = "player";
                    } else {
                        side = "opponent"; // Any other trainer name = opponent
                    }
                }
            } else if (!pokemonFullText.contains("'s ")) {
                // No "'s" in the text = opponent's Pokemon
                side = "opponent";
            }
        }
        // Roster fallback
        if (side == null && pokemonLower != null) {
            if (localPlayerPokemon.contains(pokemonLower)) {
                side = "player";
            } else if (opponentPokemon.contains(pokemonLower)) {
                side = "opponent";
            }
        }
        return side;
    }

    /**
     * Extract the species name from a sided key like "player_greninja" -> "greninja"
     */
    private static String extractNameFromSidedKey(String sidedKey) {
        if (sidedKey == null)
            return null;
        int idx = sidedKey.indexOf('_');
        return idx >= 0 ? sidedKey.substring(idx + 1) : sidedKey;
    }

    // Player roster tracking (Pokemon names from player's team, matched to localPlayerName)
    private static String localPlayerName = null;
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    // Opponent roster tracking (best-effort)
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();

    // Owner lookup for sided-safe keys (Pokemon text -> side)
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();

    // Cached held item knowledge (best-effort).
    // Key format: sidedPokemonKey (e.g. "opponent_sharpedo").
    private static final Map<String, String> heldItems = new ConcurrentHashMap<>();

    private static boolean translationKeyParsingEnabled = true;
    private static boolean legacyStringParsingEnabled = false;
    private static boolean translationKeyDebugLogging = false;
    private static String translationKeyDebugFilter = null;

    // Throttlers / state for noisy diagnostics (kept as simple timestamps).
    private static long lastPacketHookDebugMs = 0L;
    private static long lastPacketFilteredKeyDebugMs = 0L;
    private static String lastFilteredKey = null;
    private static long lastPacketKeyInfoMs = 0L;
    private static String lastInfoKey = null;

    // Ability popup de-duplication
    private static final ConcurrentHashMap<String, Long> recentAbilityPopups = new ConcurrentHashMap<>();
    private static final long ABILITY_POPUP_DEDUPE_WINDOW_MS = 1500L;
    private static volatile long lastAbilityPopupFromKeyMs = 0L;
    private static final long SUPPRESS_LEGACY_ABILITY_WINDOW_MS = 2000L;

    // Water Sport / Mud Sport counters
    private static int waterSportTurns = 0;
    private static int mudSportTurns = 0;
    private static String pendingIngrainPokemon = null;
    private static String pendingAquaRingPokemon = null;

    // IMPORTANT:
    // Enabling translation-key debug logging should NOT automatically enable legacy string parsing.
    // Legacy parsing remains opt-in via legacyStringParsingEnabled (or -Dbattleextras.legacyParsing=true).
    static {
        translationKeyDebugLogging = readBooleanToggle(PROP_DEBUG_KEYS, ENV_DEBUG_KEYS, translationKeyDebugLogging);
        legacyStringParsingEnabled = readBooleanToggle(PROP_LEGACY_PARSING, ENV_LEGACY_PARSING,
                legacyStringParsingEnabled);
        translationKeyParsingEnabled = readBooleanToggle(PROP_KEY_PARSING, ENV_KEY_PARSING,
                translationKeyParsingEnabled);
        translationKeyDebugFilter = readStringToggle(PROP_DEBUG_KEYS_FILTER, ENV_DEBUG_KEYS_FILTER, null);

        if (translationKeyDebugLogging) {
            LOGGER.debug("[BattleMessageSubscriber] Translation-key debug logging enabled ({} / {}).",
                    PROP_DEBUG_KEYS, ENV_DEBUG_KEYS);
        }
        if (!legacyStringParsingEnabled) {
            LOGGER.debug("[BattleMessageSubscriber] Legacy English parsing disabled ({} / {}).",
                    PROP_LEGACY_PARSING, ENV_LEGACY_PARSING);
        }
        if (!translationKeyParsingEnabled) {
            LOGGER.warn("[BattleMessageSubscriber] Translation-key parsing disabled ({} / {}).",
                    PROP_KEY_PARSING, ENV_KEY_PARSING);
        }
    }

    private static String readStringToggle(String systemPropertyName, String envVarName, String defaultValue) {
        // System properties win (e.g. -Dbattleextras.debugKeysFilter=...)
        try {
            String prop = System.getProperty(systemPropertyName);
            if (prop != null && !prop.isBlank())
                return prop.trim();
        } catch (Throwable ignored) {
            // ignore
        }

        try {
            String env = System.getenv(envVarName);
            if (env == null || env.isBlank())
                return defaultValue;
            return env.trim();
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    private static boolean shouldDebugLogKey(String key) {
        try {
            if (!translationKeyDebugLogging)
                return false;
            if (key == null)
                return false;

            // No filter: log every key
            if (translationKeyDebugFilter == null || translationKeyDebugFilter.isBlank())
                return true;

            String f = translationKeyDebugFilter.toLowerCase(java.util.Locale.ROOT);
            // Common shorthand: "battle" => only cobblemon.battle.*
            if (f.equals("battle"))
                return key.toLowerCase(java.util.Locale.ROOT).contains("cobblemon.battle");

            // Generic substring match
            return key.toLowerCase(java.util.Locale.ROOT).contains(f);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean readBooleanToggle(String systemPropertyName, String envVarName, boolean defaultValue) {
        try {
            String prop = System.getProperty(systemPropertyName);
            if (prop != null && !prop.isBlank())
                return Boolean.parseBoolean(prop.trim());
        } catch (Throwable ignored) {
            // ignore
        }

        try {
            String env = System.getenv(envVarName);
            if (env == null || env.isBlank())
                return defaultValue;
            return Boolean.parseBoolean(env.trim());
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    /**
     * Entry point for translation-key battle messages received from packets.
     */
    public static void onBattleTranslatableMessage(net.minecraft.network.chat.contents.TranslatableContents tc) {
        try {
            if (!translationKeyParsingEnabled)
                return;
            if (tc == null)
                return;

            if (translationKeyDebugLogging) {
                long now = System.currentTimeMillis();
                if (now - lastPacketHookDebugMs > 2000) {
                    lastPacketHookDebugMs = now;
                    try {
                        LOGGER.debug(
                                "[BattleMessageSubscriber] BattleMessageHandler hook is firing (TranslatableContents packets observed). If you still don't see TK(packet) lines, your debug filter is excluding them.");
                    } catch (Throwable ignored) {
                    }
                }
            }

            // Optionally log every translation key that passes the filter.
            if (shouldDebugLogKey(tc.getKey())) {
                // Throttled: log a key when it differs from the last one logged here.
                try {
                    long now = System.currentTimeMillis();
                    if (now - lastPacketKeyInfoMs > 250 && (lastInfoKey == null || !lastInfoKey.equals(tc.getKey()))) {
                        lastPacketKeyInfoMs = now;
                        lastInfoKey = tc.getKey();
                        LOGGER.debug("[BattleMessageSubscriber] TKi(packet): {} args={}",
                                tc.getKey(),
                                (tc.getArgs() != null) ? tc.getArgs().length : 0);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    LOGGER.debug("[BattleMessageSubscriber] TK(packet): {} args={}",
                            tc.getKey(),
                            (tc.getArgs() != null) ? tc.getArgs().length : 0);
                } catch (Throwable ignored) {
                }
            } else if (translationKeyDebugLogging) {
                // If a filter is set, log what was dropped so it is clear the hook is working.
                try {
                    long now = System.currentTimeMillis();
                    if (now - lastPacketFilteredKeyDebugMs > 2000
                            && (lastFilteredKey == null || !lastFilteredKey.equals(tc.getKey()))) {
                        lastPacketFilteredKeyDebugMs = now;
                        lastFilteredKey = tc.getKey();
                        String f = (translationKeyDebugFilter == null) ? "" : translationKeyDebugFilter;
                        LOGGER.debug("[BattleMessageSubscriber] Debug filter '{}' excluded key: {}", f, tc.getKey());
                    }
                } catch (Throwable ignored) {
                }
            }

            processTranslatableMessage(tc);
        } catch (Throwable ignored) {
        }
    }

    public static void onBattleTransformPacket(BattleTransformPokemonPacket packet) {
        try {
            if (packet == null)
                return;

            // Only logged here; mega evolution is handled by message parsing.
            LOGGER.debug(
                    "[BattleMessageSubscriber] Transform packet received - PNX: {} (NOT marking as mega - handled by message parsing)",
                    packet.getPnx());
        } catch (Throwable t) {
            LOGGER.debug("[BattleMessageSubscriber] Error processing transform packet", t);
        }
    }

    public static void tick() {
        tickCounter++;

        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                if (subscribed)
                    reset();
                return;
            }

            // Capture local player name once (used to tell the player's Pokemon from the opponent's)
            if (localPlayerName == null && mc.player.getName() != null) {
                localPlayerName = mc.player.getName().getString();
                LOGGER.debug("[BattleMessageSubscriber] Local player name: {}", localPlayerName);
            }

            Class<?> cobblemonClientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Object instance = cobblemonClientClass.getField("INSTANCE").get(null);

            Method getBattle = instance.getClass().getMethod("getBattle");
            Object battle = getBattle.invoke(instance);

            if (battle == null) {
                if (subscribed)
                    reset();
                return;
            }

            if (battle != lastBattle) {
                lastBattle = battle;
                subscribed = false;
                LOGGER.debug("[BattleMessageSubscriber] New battle detected!");

                // Check for player's items
                checkPlayerWeatherRock(battle);
                checkPlayerLightClay(battle);

                // Record opponent Pokemon names
                extractOpponentPokemonFromBattle(battle);
            }

            if (!subscribed) {
                subscribeToMessages(battle);
            }

        } catch (Exception e) {
            // Silent
        }
    }

    private static void subscribeToMessages(Object battle) {
        try {
            LOGGER.debug("[BattleMessageSubscriber] Subscribing via reflection");

            Method getMessages = battle.getClass().getMethod("getMessages");
            Object messageQueue = getMessages.invoke(battle);

            Method subscribeMethod = null;
            for (Method m : messageQueue.getClass().getMethods()) {
                if (m.getName().equals("subscribe") && m.getParameterCount() == 1) {
                    subscribeMethod = m;
                    break;
                }
            }

            if (subscribeMethod == null) {
                LOGGER.debug("[BattleMessageSubscriber] No subscribe method found");
                return;
            }

            Class<?> function1Class = Class.forName("kotlin.jvm.functions.Function1");

            Object function1Proxy = java.lang.reflect.Proxy.newProxyInstance(
                    function1Class.getClassLoader(),
                    new Class<?>[] { function1Class },
                    (proxy, method, args) -> {
                        if (method.getName().equals("invoke") && args != null && args.length == 1) {
                            Object msg = args[0];
                            processMessage(msg);
                        }

                        try {
                            Class<?> unitClass = Class.forName("kotlin.Unit");
                            return unitClass.getField("INSTANCE").get(null);
                        } catch (Exception e1) {
                            return null;
                        }
                    });

            subscribeMethod.invoke(messageQueue, function1Proxy);
            subscribed = true;
            LOGGER.debug("[BattleMessageSubscriber] Subscribed successfully!");

        } catch (Exception e) {
            LOGGER.debug("[BattleMessageSubscriber] Subscribe error: {}", e.getMessage(), e);
        }
    }

    private static void processMessage(Object msg) {
        try {
            LOGGER.debug("[BattleMessageSubscriber] processMessage called with: {}", 
                (msg != null) ? msg.getClass().getName() : "null");

            // Parse any TranslatableContents components found in the message
            boolean handledByKeyParser = false;
            if (translationKeyParsingEnabled) {
                // Optional: direct component debug (filtered via shouldDebugLogKey)
                if (translationKeyDebugLogging) {
                    try {
                        for (String m : new String[] { "getMessage", "getComponent", "message", "component", "getText", "text" }) {
                            try {
                                Method method = msg.getClass().getMethod(m);
                                Object r = method.invoke(msg);
                                if (r instanceof Component) {
                                    Component c = (Component) r;
                                    if (c.getContents() instanceof TranslatableContents tc) {
                                        if (shouldDebugLogKey(tc.getKey())) {
                                            LOGGER.debug("[BattleMessageSubscriber] TK(direct:{}): {} args={}",
                                                    m,
                                                    tc.getKey(),
                                                    (tc.getArgs() != null) ? tc.getArgs().length : 0);
                                        }
                                    }
                                }
                            } catch (Throwable ignored) {
                                // ignore
                            }
                        }
                    } catch (Throwable ignored) {
                        // ignore
                    }
                }

                List<TranslatableContents> foundKeys = extractAllTranslatableContents(msg);

                LOGGER.debug("[BattleMessageSubscriber] Found {} translation keys in message", foundKeys.size());

                for (TranslatableContents tc : foundKeys) {
                    handledByKeyParser = true;
                    LOGGER.debug("[BattleMessageSubscriber] Processing key: {}", tc.getKey());
                    if (shouldDebugLogKey(tc.getKey())) {
                        try {
                            LOGGER.debug("[BattleMessageSubscriber] TK: {} args={}",
                                    tc.getKey(),
                                    (tc.getArgs() != null) ? tc.getArgs().length : 0);
                        } catch (Throwable ignored) {
                            // ignore
                        }
                    }
                    processTranslatableMessage(tc);
                }
            }

            // Plain text: always logged; string-based parsing only when legacy parsing is enabled.
            String text = extractTextFromFormattedCharSequence(msg);
            if (text == null || text.isEmpty())
                return;

            LOGGER.debug("[BattleMessageSubscriber] Raw message: '{}'", text);

            if (legacyStringParsingEnabled) {
                // Legacy behavior: buffer string messages and parse them as English (fragile).
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastBufferMessageTime > MESSAGE_BUFFER_TIMEOUT && messageBuffer.length() > 0) {
                    String completeMessage = messageBuffer.toString();
                    LOGGER.debug("[BattleMessageSubscriber] Processing buffered: '{}'", completeMessage);
                    BattleLogger.addBattleMessage(completeMessage);
                    processCompleteMessage(completeMessage);
                    messageBuffer.setLength(0);
                }

                if (messageBuffer.length() > 0) {
                    messageBuffer.append(" ");
                }
                messageBuffer.append(text.trim());
                lastBufferMessageTime = currentTime;

                String trimmed = text.trim();
                if (trimmed.endsWith("!") || trimmed.endsWith(".") || trimmed.endsWith("?")) {
                    String completeMessage = messageBuffer.toString();
                    LOGGER.debug("[BattleMessageSubscriber] Processing complete: '{}'", completeMessage);
                    BattleLogger.addBattleMessage(completeMessage);
                    processCompleteMessage(completeMessage);
                    messageBuffer.setLength(0);
                }
            } else {
                // Default: keep logging (for the battle log), but avoid mutating state from string parsing.
                // Fragments are merged in the buffer until a sentence ends.
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastBufferMessageTime > MESSAGE_BUFFER_TIMEOUT && messageBuffer.length() > 0) {
                    String completeMessage = messageBuffer.toString();
                    BattleLogger.addBattleMessage(completeMessage);
                    messageBuffer.setLength(0);
                }

                if (messageBuffer.length() > 0) {
                    messageBuffer.append(" ");
                }
                messageBuffer.append(text.trim());
                lastBufferMessageTime = currentTime;

                String trimmed = text.trim();
                if (trimmed.endsWith("!") || trimmed.endsWith(".") || trimmed.endsWith("?")) {
                    String completeMessage = messageBuffer.toString();
                    BattleLogger.addBattleMessage(completeMessage);
                    messageBuffer.setLength(0);
                }
            }

        } catch (Exception e) {
            LOGGER.debug("[BattleMessageSubscriber] Process error: {}", e.getMessage(), e);
        }
    }

}
