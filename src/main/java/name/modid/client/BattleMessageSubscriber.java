package name.modid.client;

import com.cobblemon.mod.common.net.messages.client.battle.BattleTransformPokemonPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;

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
    /**
     * 0 means no terrain. decrementTerrainTurnsIfActive skips the turn key equal to this value.
     */
    private static int terrainStartTurn = 0; // Turn on which the terrain started

    // Weather being newly set this turn
    private static boolean weatherJustSet = false;

    // Per-Pokémon state tracking (sided: "player_name" or "opponent_name")
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Integer>> pendingBatonPassStats = new ConcurrentHashMap<>(); // Stats being passed
    /**
     * Maps side to screen display name to turns left. Screens may stay listed at 0 until their end
     * key.
     */
    private static final Map<String, Map<String, Integer>> screens = new ConcurrentHashMap<>();
    /**
     * Maps side to hazard display name to layers: Spikes up to 3, Toxic Spikes up to 2, others 1.
     */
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
    /**
     * Turns left per key. Entries are removed when they reach 0.
     */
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
    /**
     * The turn a non-primal weather started on. It is 0 when there is no weather or the weather is
     * primal.
     */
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
    /**
     * Compared by identity in tick() to spot a new battle.
     */
    private static Object lastBattle = null;
    private static int tickCounter = 0;
    /**
     * The highest turn seen; it only increases within a battle.
     */
    private static int lastTurnNumber = 0;
    private static int currentTurnNumber = 0;

    // Party sizes
    private static int playerPokemonCount = 0;
    private static int opponentPokemonCount = 0;
    private static String lastPokemonName = null;

    // Message tracking
    private static String pendingStatMessage = null;
    /**
     * The time the pending stat message was recorded, used for the 500 ms join window.
     */
    private static long lastMessageTime = 0;
    private static final StringBuilder messageBuffer = new StringBuilder();
    private static long lastBufferMessageTime = 0;
    /**
     * Fragments more than 100 ms apart are treated as separate lines.
     */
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
        // The side is lowercased, and the name is lowercased with the root locale. ("Player",
        // "Sharpedo") gives "player_sharpedo", and a null or empty side gives "unknown_sharpedo".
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
            // The switch handlers store owner text lowercased, for example "trainer's sharpedo",
            // so the full text is lowercased before the lookup.
            side = ownerTextToSide.get(pokemonFullText.toLowerCase(java.util.Locale.ROOT));
        }
        if (side == null && pokemonLower != null) {
            side = ownerTextToSide.get(pokemonLower);
        }
        // Fallback: parse owner text from full text like "Owner's Sharpedo" -> "Owner"
        if (side == null && pokemonFullText != null) {
            // Text like "Rival's Sharpedo" resolves by comparing the part before "'s " with
            // localPlayerName, ignoring case.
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
            // With side still unset, this is reached only when the text is null, has "'s " at its
            // very start, or has an owner prefix while localPlayerName is unknown.
            if (localPlayerPokemon.contains(pokemonLower)) {
                side = "player";
            } else if (opponentPokemon.contains(pokemonLower)) {
                side = "opponent";
            }
        }
        // This may return null. Callers then fall back to the unsided name as the map key.
        return side;
    }

    /**
     * Extract the species name from a sided key like "player_greninja" -> "greninja"
     */
    private static String extractNameFromSidedKey(String sidedKey) {
        if (sidedKey == null)
            return null;
        int idx = sidedKey.indexOf('_');
        // The key is split at the first underscore, so "player_giratina_origin" gives
        // "giratina_origin", and a key without an underscore is returned whole.
        return idx >= 0 ? sidedKey.substring(idx + 1) : sidedKey;
    }

    // Player roster tracking (Pokemon names from player's team, matched to localPlayerName)
    private static String localPlayerName = null;
    /**
     * Holds the lowercased species ids and display texts of the player's Pokemon. It is the
     * fallback when owner text is not mapped.
     */
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    // Opponent roster tracking (best-effort)
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();

    // Owner lookup for sided-safe keys (Pokemon text -> side)
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();

    // Cached held item knowledge (best-effort).
    // Key format: sidedPokemonKey (e.g. "opponent_sharpedo").
    private static final Map<String, String> heldItems = new ConcurrentHashMap<>();

    /**
     * Defaults before the static block applies the toggles: key parsing on, legacy English parsing
     * off, debug logging off, no filter.
     */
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
        // The toggles are read once when the class loads. Changing the property or environment
        // variable later has no effect.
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

    /**
     * A non-blank system property wins over the environment variable, and both are trimmed. If
     * either cannot be read, for example under a security manager, the default is used.
     */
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

            // The filter is a case-insensitive substring. The value "battle" is narrowed to keys
            // containing cobblemon.battle.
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
            // Boolean.parseBoolean treats anything other than a case-insensitive "true" as false,
            // so "yes" or "1" turn the toggle off.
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
                // This logs at most once every 2000 ms, so the hook can be seen firing without one
                // line per packet.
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
                    // A key is logged here at most every 250 ms, and only when it differs from the
                    // last key logged, so a burst of the same key appears once.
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
                    // Excluded keys are reported at most every 2000 ms, and only when the key
                    // changes.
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

            // Parsing runs whatever the debug settings above. Each step is wrapped, so a failure
            // never reaches the caller.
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
            // With no player in the world, any tracked battle has ended, so state is reset only if
            // a subscription was active.
            if (mc.player == null) {
                if (subscribed)
                    reset();
                return;
            }

            // Capture local player name once (used to tell the player's Pokemon from the opponent's)
            if (localPlayerName == null && mc.player.getName() != null) {
                // The name is captured once and not refreshed. Side detection compares owner
                // prefixes against it.
                localPlayerName = mc.player.getName().getString();
                LOGGER.debug("[BattleMessageSubscriber] Local player name: {}", localPlayerName);
            }

            // CobblemonClient is reached by reflection on every tick. Any failure is swallowed and
            // tried again on the next tick.
            Class<?> cobblemonClientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Object instance = cobblemonClientClass.getField("INSTANCE").get(null);

            Method getBattle = instance.getClass().getMethod("getBattle");
            Object battle = getBattle.invoke(instance);

            // No battle means the last one ended, so the per-battle state is cleared once.
            if (battle == null) {
                if (subscribed)
                    reset();
                return;
            }

            // Battles are compared by identity. A new object forces a new subscription and a fresh
            // item and roster scan.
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
            // The first public one-argument "subscribe" is used, and its parameter must accept a
            // Kotlin Function1.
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

            // A dynamic proxy stands in for a Kotlin lambda, and each message reaches
            // processMessage through its invoke.
            Object function1Proxy = java.lang.reflect.Proxy.newProxyInstance(
                    function1Class.getClassLoader(),
                    new Class<?>[] { function1Class },
                    (proxy, method, args) -> {
                        if (method.getName().equals("invoke") && args != null && args.length == 1) {
                            Object msg = args[0];
                            processMessage(msg);
                        }

                        // A Kotlin Function1 returns Unit, so the proxy returns Unit.INSTANCE, or
                        // null only if that lookup fails.
                        try {
                            Class<?> unitClass = Class.forName("kotlin.Unit");
                            return unitClass.getField("INSTANCE").get(null);
                        } catch (Exception e1) {
                            return null;
                        }
                    });

            subscribeMethod.invoke(messageQueue, function1Proxy);
            // This is set only after a successful subscribe, so a failure is retried on the next
            // tick.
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

                // Every translatable component found anywhere in the message is dispatched,
                // including those nested in another component's args.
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
            // Messages without plain text stop here, after key parsing has already run on them.
            if (text == null || text.isEmpty())
                return;

            LOGGER.debug("[BattleMessageSubscriber] Raw message: '{}'", text);

            if (legacyStringParsingEnabled) {
                // Legacy behavior: buffer string messages and parse them as English (fragile).
                long currentTime = System.currentTimeMillis();
                // A buffer idle for more than 100 ms is flushed as its own line before the new
                // fragment joins. "Sharpedo used" at t=0 and "Crunch!" at t=40 log as one line,
                // but 300 ms apart they log separately.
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
                // A fragment ending in "!", "." or "?" completes the sentence, which is logged and
                // parsed, and the buffer starts over.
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
                // This buffers the same way as the legacy branch, but completed lines only go to
                // the battle log and no state changes.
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

    private static List<TranslatableContents> extractAllTranslatableContents(Object msg) {
        List<TranslatableContents> out = new ArrayList<>();
        // An identity-based visited set stops cycles and repeated visits without relying on
        // equals. Recursion stops beyond depth 6.
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        try {
            // Any error stops the walk but keeps the keys found so far.
            extractAllTranslatableContents0(msg, out, visited, 0);
        } catch (Throwable t) {
           
        }
        return out;
    }

   
    private static void extractAllTranslatableContents0(Object obj, List<TranslatableContents> out, Set<Object> visited, int depth) {
        if (obj == null) return;
        if (depth > 6) return;
        if (visited.contains(obj)) return;
        visited.add(obj);

        
        // For components, only the contents and the args of translatable contents are walked.
        // Siblings are not visited.
        if (obj instanceof Component) {
            Component c = (Component) obj;
            TranslatableContents tc = tryGetTranslatableContents(c);
            // The outer component is added before its args are walked, so a message's own key
            // comes before the keys nested in its arguments.
            if (tc != null) out.add(tc);
            
            try {
                if (c.getContents() instanceof TranslatableContents) {
                    TranslatableContents inner = (TranslatableContents) c.getContents();
                    Object[] args = inner.getArgs();
                    if (args != null) {
                        for (Object a : args) extractAllTranslatableContents0(a, out, visited, depth + 1);
                    }
                }
            } catch (Throwable ignored) {}
            return;
        }

       
        if (obj.getClass().isArray()) {
            int len = Array.getLength(obj);
            for (int i = 0; i < len; i++) {
                Object a = Array.get(obj, i);
                extractAllTranslatableContents0(a, out, visited, depth + 1);
            }
            return;
        }

      
        if (obj instanceof Iterable) {
            for (Object a : (Iterable<?>) obj) extractAllTranslatableContents0(a, out, visited, depth + 1);
            return;
        }

    
        // Any other object is probed with these no-argument getters, and each result is walked. A
        // getter that is missing or throws is skipped.
        String[] candidateMethods = {"getComponent", "component", "getText", "getMessage", "getContents", "contents", "getArgs", "args"};
        for (String m : candidateMethods) {
            try {
                Method method = obj.getClass().getMethod(m);
                Object r = method.invoke(obj);
                extractAllTranslatableContents0(r, out, visited, depth + 1);
            } catch (NoSuchMethodException ignored) {
               
            } catch (Throwable t) {
               
            }
        }
    }

    
    private static TranslatableContents tryGetTranslatableContents(Component component) {
        try {
            if (component == null) return null;
            Object contents = component.getContents();
            if (contents instanceof TranslatableContents) return (TranslatableContents) contents;
        } catch (Throwable ignored) {}
        return null;
    }

    private static void processTranslatableMessage(TranslatableContents msg) {
        try {
            String key = msg.getKey();
            if (key == null) return;    
            
            
            if (key.contains("switch")) {
                LOGGER.debug("[processTranslatableMessage] SWITCH KEY: {} args={}", 
                    key, msg.getArgs() == null ? 0 : msg.getArgs().length);
            }

           
            if (translationKeyDebugLogging) {
                try {
                    if (key.contains("mega") || key.contains("forme") || key.contains("transform")) {
                        LOGGER.debug("[BattleMessageSubscriber] MEGA DEBUG - Key: {} args: {}", 
                            key, msg.getArgs() == null ? 0 : msg.getArgs().length);
                    }
                    if (key.contains("switch") || key.contains("sendout") || key.contains("sent")) {
                        LOGGER.debug("[BattleMessageSubscriber] SWITCH DEBUG - Key: {} args: {}", 
                            key, msg.getArgs() == null ? 0 : msg.getArgs().length);
                        Object[] debugArgs = msg.getArgs();
                        if (debugArgs != null) {
                            for (int i = 0; i < debugArgs.length; i++) {
                                LOGGER.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(debugArgs[i]));
                            }
                        }
                    }
                } catch (Throwable t) {}
            }

            
            String[] parts = key.split("\\.");

            // Only process battle messages
            if (parts.length < 3) return;
            // Only cobblemon.battle.* keys go further, and parts[2] selects the handler. For
            // example, "cobblemon.battle.boost.sharp" goes to the boost case.
            if (!"cobblemon".equals(parts[0]) || !"battle".equals(parts[1])) return;

            Object[] args = msg.getArgs();
            
            LOGGER.debug("[BattleMessageSubscriber] Battle TK: {} (args: {})", key, args == null ? 0 : args.length);
            
          
            if (key.contains("switch") || key.contains("withdraw") || key.contains("recall") || key.contains("return") || key.contains("sendout")) {
                LOGGER.debug("[BattleMessageSubscriber] SWITCH KEY: {} (args: {})", key, args == null ? 0 : args.length);
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        LOGGER.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(args[i]));
                    }
                }
            }
            
          
            if (key.contains("focus") || key.contains("pump") || key.contains("critical") || key.contains("crit")) {
                LOGGER.debug("[BattleMessageSubscriber] FOCUS/CRIT KEY DETECTED: {} (args: {})", key, args == null ? 0 : args.length);
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        LOGGER.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(args[i]));
                    }
                }
            }
            
           
            if (key.contains("smack") || key.contains("ground") || key.contains("fell") || key.contains("gravity")) {
                LOGGER.debug("[BattleMessageSubscriber] GROUNDING KEY DETECTED: {}", key);
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        LOGGER.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(args[i]));
                    }
                }
            }
            
            if (key.contains("burn") || key.contains("type") || key.contains("transform") || key.contains("shock")) {
                LOGGER.debug("[BattleMessageSubscriber] TYPE/BURN DEBUG - Key: {} (args: {})", key, args == null ? 0 : args.length);
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        LOGGER.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(args[i]));
                    }
                }
            }

            
            // switch.self carries the player's Pokemon in args[0]. switch.other carries the
            // trainer in args[0] and the Pokemon in args[1].
            if (key.contains("switch.self") && args != null && args.length >= 1) {
                String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                String fullText = safeExtractPlainText(args[0]);
                
                if (speciesId != null) {
                   
                    if (localPlayerName != null && fullText != null) {
                        // This builds the owner text shown for the player's Pokemon. With
                        // localPlayerName "Trainer" and "Sharpedo", it maps "trainer's sharpedo"
                        // to player.
                        String ownerFormat = (localPlayerName + "'s " + fullText).toLowerCase(Locale.ROOT);
                        ownerTextToSide.put(ownerFormat, "player");
                        LOGGER.debug("[SIDE_TRACK] Mapped PLAYER: '{}'", ownerFormat);
                    }
                    
                    // Both the species id and the display text are added, so roster checks match
                    // either a nickname or the species.
                    localPlayerPokemon.add(speciesId.toLowerCase(Locale.ROOT));
                    if (fullText != null) {
                        localPlayerPokemon.add(fullText.toLowerCase(Locale.ROOT));
                    }
                    LOGGER.debug("[SIDE_TRACK] Added to localPlayerPokemon: '{}', '{}'", speciesId, fullText);
                    
                  
                    // Baton Pass stats saved for this side are consumed by the next switch-in on
                    // that side. An empty map, meaning Baton Pass with no boosts, is removed
                    // without copying anything.
                    Map<String, Integer> batonStats = pendingBatonPassStats.remove("player");
                    if (batonStats != null && !batonStats.isEmpty()) {
                        String newStatKey = makeSidedKey("player", speciesId);
                        Map<String, Integer> newStats = statStages.computeIfAbsent(newStatKey, k -> new ConcurrentHashMap<>());
                        // putAll merges into any stages already stored for the incoming Pokemon
                        // rather than replacing them.
                        newStats.putAll(batonStats);
                        LOGGER.debug("[BattleMessageSubscriber] Baton Pass: Transferred stats to player's {}: {}", speciesId, batonStats);
                    }
                }
            } else if (key.contains("switch.other") && args != null && args.length >= 2) {
                String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 1);
                String fullText = safeExtractPlainText(args[1]);
                String trainerName = safeExtractPlainText(args[0]);
                
                if (speciesId != null) {
                  
                    if (trainerName != null && fullText != null) {
                        // This builds the same owner text as the player branch, but from the
                        // trainer name in args[0], and maps it to opponent.
                        String ownerFormat = (trainerName + "'s " + fullText).toLowerCase(Locale.ROOT);
                        ownerTextToSide.put(ownerFormat, "opponent");
                        LOGGER.debug("[SIDE_TRACK] Mapped OPPONENT: '{}'", ownerFormat);
                    }
                    
                    opponentPokemon.add(speciesId.toLowerCase(Locale.ROOT));
                    if (fullText != null) {
                        opponentPokemon.add(fullText.toLowerCase(Locale.ROOT));
                    }
                    LOGGER.debug("[SIDE_TRACK] Added to opponentPokemon: '{}', '{}'", speciesId, fullText);
                    
                    
                    Map<String, Integer> batonStats = pendingBatonPassStats.remove("opponent");
                    if (batonStats != null && !batonStats.isEmpty()) {
                        String newStatKey = makeSidedKey("opponent", speciesId);
                        Map<String, Integer> newStats = statStages.computeIfAbsent(newStatKey, k -> new ConcurrentHashMap<>());
                        newStats.putAll(batonStats);
                        LOGGER.debug("[BattleMessageSubscriber] Baton Pass: Transferred stats to opponent's {}: {}", speciesId, batonStats);
                    }
                }
            }
 
            // Dispatch to appropriate handler
            switch (parts[2]) {
                case "switch_in":
                case "sendout":
                case "switch":
                    // This runs for every switch key. It expects the trainer in args[0] and the
                    // Pokemon in args[1], so a switch.self key with one arg returns early there.
                    tryApplySwitchInFromArgs(parts, args);
                    // Only the player's own switch is reported to the colorizer. switch.other keys
                    // still update the rosters above.
                    if (key.contains("switch.self") && args != null && args.length >= 1) {
                        BattleMessageColorizer.registerPlayerSwitchAction();
                        LOGGER.debug("[BattleMessageSubscriber] Registered player switch action");
                    }
                    break;

                case "withdraw":
                case "recall":
                case "return":
                    tryApplySwitchOutFromArgs(parts, args);
                    break;

                case "ability":
                    // Always process the ability popup
                    tryApplyAbilityPopupFromArgs(parts, args);
                    
                    // Extract metadata
                    if (args != null && args.length >= 2) {
                        String localizedAbilityName = safeExtractPlainText(args[1]);
                        String abilityId = null;
                        
                        if (args[1] instanceof Component) {
                            Component c = (Component) args[1];
                            Object contents = c.getContents();
                            if (contents instanceof TranslatableContents) {
                                TranslatableContents tc = (TranslatableContents) contents;
                                String abilityKey = tc.getKey();
                                if (abilityKey != null && abilityKey.startsWith("cobblemon.ability.")) {
                                    // Extract ability ID from key: cobblemon.ability.moldbreaker -> moldbreaker
                                    String[] keyParts = abilityKey.split("\\.");
                                    if (keyParts.length >= 3) {
                                        abilityId = keyParts[2];
                                    }
                                }
                            }
                        }
                        
                        // Metadata is registered only when both the localized name and the
                        // key-derived id are known, so the colorizer pairs a translated ability
                        // name with its id.
                        if (localizedAbilityName != null && abilityId != null) {
                            BattleMessageColorizer.registerAbilityMetadata(localizedAbilityName, abilityId);
                            LOGGER.debug("[BattleMessageSubscriber] Registered ability: '{}' (id: '{}')", localizedAbilityName, abilityId);
                        }
                    }
                    break;

                case "terastallize":
                    LOGGER.debug("[BattleMessageSubscriber] TERA KEY RECEIVED: {} args={}", String.join(".", parts), args != null ? args.length : 0);
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            Object arg = args[i];
                            String argStr = "null";
                            if (arg instanceof Component) {
                                Component c = (Component) arg;
                                argStr = "Component{getString='" + c.getString() + "'";
                                if (c.getContents() instanceof TranslatableContents) {
                                    TranslatableContents tc = (TranslatableContents) c.getContents();
                                    argStr += ", key='" + tc.getKey() + "'";
                                }
                                argStr += "}";
                            } else if (arg != null) {
                                argStr = arg.getClass().getSimpleName() + "{" + arg + "}";
                            }
                            LOGGER.debug("[BattleMessageSubscriber] TERA args[{}] = {}", i, argStr);
                        }
                    }
                    tryApplyTerastallizationFromArgs(parts, args);
                    break;

                case "mega":
                    LOGGER.debug("[BattleMessageSubscriber] MEGA KEY RECEIVED: {} args={}", String.join(".", parts), args != null ? args.length : 0);
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            Object arg = args[i];
                            String argStr = "null";
                            if (arg instanceof Component) {
                                Component c = (Component) arg;
                                argStr = "Component{getString='" + c.getString() + "'";
                                if (c.getContents() instanceof TranslatableContents) {
                                    TranslatableContents tc = (TranslatableContents) c.getContents();
                                    argStr += ", key='" + tc.getKey() + "'";
                                }
                                argStr += "}";
                            } else if (arg != null) {
                                argStr = arg.getClass().getSimpleName() + "{" + arg + "}";
                            }
                            LOGGER.debug("[BattleMessageSubscriber] MEGA args[{}] = {}", i, argStr);
                        }
                    }
                    tryApplyMegaEvolutionFromArgs(parts, args);
                    break;

                case "formechange":
                    LOGGER.debug("[BattleMessageSubscriber] FORMECHANGE KEY: {} args={}", String.join(".", parts), args != null ? args.length : 0);
                    
                    // First check if this is a non-mega form change
                    String formeChangePokemon = null;
                    // The species may sit in args[0] or, behind an owner label, in args[1].
                    if (args != null && args.length >= 1) {
                        formeChangePokemon = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                        if (formeChangePokemon == null && args.length >= 2) {
                            formeChangePokemon = safeExtractPokemonSpeciesIdLowerFromArgs(args, 1);
                        }
                    }
                    
                    // Skip non-mega form changes (meloetta, darmanitan, etc)
                    // BUT: Still parse forme changes for Meloetta to get form info
                    boolean isNonMegaFormChange = formeChangePokemon != null && (
                        formeChangePokemon.contains("meloetta") ||    // Meloetta - just track form, not mega
                        formeChangePokemon.contains("darmanitan") ||  // Zen Mode
                        formeChangePokemon.contains("aegislash") ||   // Stance Change
                        formeChangePokemon.contains("wishiwashi") || // School Form
                        formeChangePokemon.contains("minior") ||     // Meteor/Core Form
                        formeChangePokemon.contains("mimikyu") ||    // Disguise Busting
                        formeChangePokemon.contains("morpeko") ||    // Hangry Mode
                        formeChangePokemon.contains("eiscue") ||     // Meltdown
                        formeChangePokemon.contains("zygarde") ||    // Cell/Core
                        formeChangePokemon.contains("castform") ||   // Forecast stuff
                        formeChangePokemon.contains("cherrim")       // Sunshine/Overcast
                    );
                    
                    // The listed species change form without Mega Evolving, so they never reach
                    // the mega handler below. Only Meloetta's form is recorded.
                    if (isNonMegaFormChange) {
                        LOGGER.debug("[BattleMessageSubscriber] FORMECHANGE: Skipping non-mega form change for {}", formeChangePokemon);
                        // For Meloetta, still parse the form and store it
                        if (formeChangePokemon.contains("meloetta")) {
                            String pokemonFull = safeExtractPlainText(args[0]);
                            // Meloetta's side comes from the owner text. Failing that, any "'s "
                            // in its text counts as player and none as opponent.
                            String side = pokemonFull != null ? ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT)) : null;
                            if (side == null && pokemonFull != null) {
                                side = pokemonFull.contains("'s ") ? "player" : "opponent";
                            }
                            String storageKey = side != null ? makeSidedKey(side, "meloetta") : "meloetta";
                            
                            // args[1] is read with toString() and matched by substring, so
                            // "pirouette" or "aria" anywhere in it selects the form. Anything else
                            // leaves the stored form as it was.
                            String formArg = (args.length >= 2 && args[1] != null) ? args[1].toString().toLowerCase().trim() : "";
                            if (formArg.contains("pirouette")) {
                                meloettaForm.put(storageKey, "pirouette");
                                LOGGER.debug("[BattleMessageSubscriber] Meloetta changed to Pirouette form [key: {}]", storageKey);
                            } else if (formArg.contains("aria")) {
                                meloettaForm.put(storageKey, "aria");
                                LOGGER.debug("[BattleMessageSubscriber] Meloetta changed to Aria form [key: {}]", storageKey);
                            }
                        }
                        break; // Don't process as mega evolution
                    }
                    
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            Object arg = args[i];
                            String argStr = "null";
                            if (arg instanceof Component) {
                                Component c = (Component) arg;
                                argStr = "Component{getString='" + c.getString() + "'";
                                if (c.getContents() instanceof TranslatableContents) {
                                    TranslatableContents tc = (TranslatableContents) c.getContents();
                                    argStr += ", key='" + tc.getKey() + "'";
                                }
                                argStr += "}";
                            } else if (arg != null) {
                                argStr = arg.getClass().getSimpleName() + "{" + arg + "}";
                            }
                            LOGGER.debug("[BattleMessageSubscriber] FORMECHANGE args[{}] = {}", i, argStr);
                        }
                    }
                    
                    // Extract form from args[1] for formechange messages
                    // Note: formeChangePokemon was already extracted earlier to check for non-mega forms
                    String megaForm = null;
                    
                    // Check if args[1] indicates X/Y form
                    if (args != null && args.length >= 2 && args[1] != null) {
                        // Only an args[1] that is exactly "x" or "y" after lowercasing and
                        // trimming sets the form here. Anything else passes null, and the mega
                        // handler then scans the message text.
                        String formArg = args[1].toString().toLowerCase().trim();
                        if (formArg.equals("x")) {
                            megaForm = "x";
                        } else if (formArg.equals("y")) {
                            megaForm = "y";
                        }
                    }
                    
                    LOGGER.debug("[BattleMessageSubscriber] FORMECHANGE detected form from args[1]: {}", megaForm);
                    tryApplyMegaEvolutionFromArgsWithForm(parts, args, megaForm);
                    break;

                case "fainted":
                    // Remove from trackers when fainted
                    if (args != null && args.length >= 1) {
                        String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                        String pokemonFull = safeExtractPlainText(args[0]);
                        
                        String side = null;
                        // The side comes only from the owner-text map here. Without a hit, the
                        // sided entries are left alone and only the bare-name entries are removed.
                        if (pokemonFull != null) {
                            side = ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT));
                            if (side == null && speciesId != null) {
                                side = ownerTextToSide.get(speciesId);
                            }
                        }
                        
                        if (speciesId != null && !speciesId.isBlank()) {
                            String sidedKey = side != null ? makeSidedKey(side, speciesId) : null;
                            boolean removed = false;

                            if (sidedKey != null) {
                                removed = megaEvolved.remove(sidedKey) != null;
                                statStages.remove(sidedKey);
                            }

                            // The unsided mega entry is removed only when the sided removal found
                            // nothing.
                            if (!removed) {
                                megaEvolved.remove(speciesId);
                            }
                            // The unsided stat entry is dropped on every faint. Volatile statuses,
                            // types and Tera state are not cleared here.
                            statStages.remove(speciesId);
                          
                            LOGGER.debug("[BattleMessageSubscriber] Fainted: Cleared status for '{}' (side: {})", speciesId, side);
                        }
                    }
                    break;

                case "turn":
                    int newTurn = 0;
                    if (parts.length >= 4) {
                        try {
                            newTurn = Integer.parseInt(parts[3]);
                        } catch (NumberFormatException ignored) {}
                    }
                    // A turn key without a usable number counts as the turn after the current one.
                    // That covers a missing fourth segment, a non-numeric segment or a zero. With
                    // currentTurnNumber at 4 it becomes 5, and from a fresh state it becomes 1.
                    if (newTurn <= 0) {
                        newTurn = Math.max(currentTurnNumber + 1, 1);
                    }
                    // The turn number only moves forward, so a repeated or older turn key leaves
                    // currentTurnNumber and lastTurnNumber as they are. The decrement calls below
                    // still run for every turn key, so each duplicated turn message takes one more
                    // turn off every counter.
                    if (newTurn > lastTurnNumber) {
                        currentTurnNumber = newTurn;
                        TurnCounterRenderer.setTurn(newTurn);
                        lastTurnNumber = newTurn;
                    }

                    // Handle turn advancement - decrement turn counters
                    decrementScreenTurns("player");
                    decrementScreenTurns("opponent");
                    decrementHazardTurnsIfAny();
                    decrementTailwindTurns("player");
                    decrementTailwindTurns("opponent");
                    decrementWeatherTurnsIfActive();
                    decrementTerrainTurnsIfActive();
                    decrementRoomTurnsIfActive();
                    decrementGravityTurns();
                    decrementEmbargoTurns();
                    decrementHealBlockTurns();
                    decrementMagnetRiseTurns();
                    decrementTelekinesisTurns();
                    decrementWaterSportTurns();
                    decrementMudSportTurns();

                    break;

                case "weather":
                    // Weather keys carry the id and action as the fourth and fifth segments, for
                    // example cobblemon.battle.weather.<id>.start.
                    if (parts.length >= 5) {
                        String weatherId = parts[3];
                        String action = parts[4];
                        if ("start".equals(action)) {
                            setWeatherFromId(weatherId);
                            // Only register metadata if the message had args
                            if (args != null && args.length > 0) {
                                BattleMessageColorizer.registerWeatherMetadata(weatherId);
                            }
                        } else if ("end".equals(action)) {
                            currentWeather = "";
                            weatherTurns = 0;
                            weatherStartTurn = 0; // Reset start turn
                        } else if ("upkeep".equals(action)) {
                            // Upkeep with no turns left: assume extended weather and allow 3 more turns once
                            if (weatherTurns == 0 && !hasWeatherRock) {
                                // An upkeep with 0 turns left means the weather outlived the
                                // assumed 5 turns, so a weather rock is inferred and 3 more turns
                                // are granted (5 + 3 = 8). Setting hasWeatherRock stops this
                                // branch from firing again in the same battle.
                                hasWeatherRock = true;
                                weatherTurns = 3;
                                // With no weather recorded, it is rebuilt from the id.
                                // setWeatherFromId then sees a change and starts a full 8-turn
                                // count, so the count is forced back to 3.
                                if (currentWeather.isEmpty()) {
                                    setWeatherFromId(weatherId);
                                    weatherTurns = 3;
                                }
                            }
                        }
                    }
                    break;

                case "fieldstart":
                    if (parts.length >= 4) {
                        String effect = parts[3];
                        // Any fieldstart id containing "terrain" is a terrain. Everything else is
                        // tried as a room, Gravity or a sport.
                        if (effect.contains("terrain")) {
                            setTerrainFromId(effect);
                        } else {
                            setRoomFromId(effect);
                        }
                    }
                    break;

                case "fieldend":
                    if (parts.length >= 4) {
                        String effect = parts[3];
                        if (effect.contains("terrain")) {
                            currentTerrain = "";
                            terrainTurns = 0;
                            terrainStartTurn = 0; // Reset start turn
                        } else {
                            clearRoomFromId(effect);
                        }
                    }
                    break;

                case "sidestart":
                    if (parts.length >= 5) {
                        // Determine side from parts (if available) or args
                        String side = determineSideFromPartsOrArgs(parts, args);
                        // Side keys carry the side as the fourth segment and the effect as the
                        // fifth.
                        String effectId = parts[4];
                        // If this isn't a screen effect, try hazards
                        if (!applySideEffectFromId(side, effectId)) {
                            // This is reached only when the id is neither a screen nor Tailwind.
                            applyHazardFromId(side, effectId);
                        }
                    }
                    break;

                case "sideend":
                    if (parts.length >= 5) {
                        String side = determineSideFromPartsOrArgs(parts, args);
                        String effectId = parts[4];
                        // When the id is neither a screen nor Tailwind, hazard removal is tried.
                        // An id that maps to no hazard becomes "", and removing it finds nothing.
                        if (!removeSideEffectFromId(side, effectId)) {
                            // Fallback to name-based removal for hazards
                            removeHazard(side, hazardDisplayName(effectId));
                        }
                    }
                    break;

                case "boost":
                case "unboost":
                    LOGGER.debug("[BattleMessageSubscriber] ========== STAT BOOST/UNBOOST ==========");
                    LOGGER.debug("[BattleMessageSubscriber] Key: {}, isBoost: {}", key, "boost".equals(parts[2]));
                    LOGGER.debug("[BattleMessageSubscriber] Parts: {}", Arrays.toString(parts));
                    LOGGER.debug("[BattleMessageSubscriber] Args count: {}", args == null ? 0 : args.length);
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            Object arg = args[i];
                            LOGGER.debug("[BattleMessageSubscriber]   arg[{}] type: {}", i, arg == null ? "null" : arg.getClass().getName());
                            LOGGER.debug("[BattleMessageSubscriber]   arg[{}] value: {}", i, safeExtractPlainText(arg));
                            if (arg instanceof Component) {
                                Component c = (Component) arg;
                                Object contents = c.getContents();
                                if (contents instanceof TranslatableContents) {
                                    TranslatableContents tc = (TranslatableContents) contents;
                                    LOGGER.debug("[BattleMessageSubscriber]   arg[{}] translation key: {}", i, tc.getKey());
                                }
                            }
                        }
                    }
                    tryApplyStatBoost(parts, args, "boost".equals(parts[2]));
                    break;

                case "setboost":
                    // Handle specific boost value sets (e.g., Bellydrum setting Attack to +6)
                    LOGGER.debug("[BattleMessageSubscriber] ========== SETBOOST ==========");
                    LOGGER.debug("[BattleMessageSubscriber] Key: {}", key);
                    LOGGER.debug("[BattleMessageSubscriber] Parts: {}", Arrays.toString(parts));
                    if (parts.length >= 4) {
                        String effect = parts[3];
                        // Only Belly Drum is handled; other setboost effects are ignored.
                        if ("bellydrum".equals(effect) && args != null && args.length >= 1) {
                            String pokemonFull = safeExtractPlainText(args[0]);
                            String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                            if (speciesId == null && pokemonFull != null) {
                                // Without a species key, the display text is stripped of its owner
                                // prefix and lowercased.
                                speciesId = stripOwnerPrefix(pokemonFull).toLowerCase(Locale.ROOT);
                            }
                            
                            String side = null;
                            if (pokemonFull != null) {
                                side = ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT));
                                if (side == null && speciesId != null) {
                                    side = ownerTextToSide.get(speciesId);
                                }
                            }
                            
                            if (speciesId != null) {
                                String statKey = (side != null) ? makeSidedKey(side, speciesId) : speciesId;
                                Map<String, Integer> stages = statStages.computeIfAbsent(statKey, k -> new ConcurrentHashMap<>());
                                stages.put("attack", 6); // Bellydrum sets Attack to +6
                                LOGGER.debug("[BattleMessageSubscriber] Belly Drum: Set {} attack to +6 (key: {})", speciesId, statKey);
                            }
                        }
                    }
                    break;

                case "clearallboost":
                    // Handle Haze - clears all stat changes from all Pokémon
                    LOGGER.debug("[BattleMessageSubscriber] ========== CLEARALLBOOST (Haze) ==========");
                    // Every entry is cleared, sided and unsided, including Focus Energy's Crit
                    // stage.
                    statStages.clear();
                    LOGGER.debug("[BattleMessageSubscriber] Cleared all stat stages");
                    break;

                case "clearboost":
                    // Handle Clear Smog - clears stat changes for a specific Pokémon
                    LOGGER.debug("[BattleMessageSubscriber] ========== CLEARBOOST ==========");
                    if (args != null && args.length >= 1) {
                        String pokemonFull = safeExtractPlainText(args[0]);
                        String speciesId = safeExtractPokemonNameFromArgs(args, 0);
                        
                        if (speciesId == null && pokemonFull != null) {
                            speciesId = stripOwnerPrefix(pokemonFull);
                        }
                        
                        if (speciesId != null) {
                            String pokemon = stripOwnerPrefix(speciesId).toLowerCase(Locale.ROOT);
                            String side = determineSideFromFullText(pokemonFull, pokemon);
                            String statKey = (side != null) ? makeSidedKey(side, pokemon) : pokemon;
                            
                            statStages.remove(statKey);
                            LOGGER.debug("[BattleMessageSubscriber] Cleared stat stages for {} (key: {})", pokemon, statKey);
                        }
                    }
                    break;

                case "copyboost":
                    // Handle Psych Up - copies all of target's stats to user
                    LOGGER.debug("[BattleMessageSubscriber] ========== COPYBOOST (Psych Up) ==========");
                    if (args != null && args.length >= 2) {
                        String userFull = safeExtractPlainText(args[0]);
                        String targetFull = safeExtractPlainText(args[1]);
                        String userSpecies = safeExtractPokemonNameFromArgs(args, 0);
                        String targetSpecies = safeExtractPokemonNameFromArgs(args, 1);
                        
                        if (userSpecies == null && userFull != null) {
                            userSpecies = stripOwnerPrefix(userFull);
                        }
                        if (targetSpecies == null && targetFull != null) {
                            targetSpecies = stripOwnerPrefix(targetFull);
                        }
                        
                        if (userSpecies != null && targetSpecies != null) {
                            // Both names are stripped of owner prefixes again, because the name
                            // extractor can return localized text.
                            String userPokemon = stripOwnerPrefix(userSpecies).toLowerCase(Locale.ROOT);
                            String targetPokemon = stripOwnerPrefix(targetSpecies).toLowerCase(Locale.ROOT);
                            
                            // Determine sides for both Pokemon
                            String userSide = determineSideFromFullText(userFull, userPokemon);
                            String targetSide = determineSideFromFullText(targetFull, targetPokemon);
                            
                            String userKey = (userSide != null) ? makeSidedKey(userSide, userPokemon) : userPokemon;
                            String targetKey = (targetSide != null) ? makeSidedKey(targetSide, targetPokemon) : targetPokemon;
                            
                            // Get target's current stat stages
                            Map<String, Integer> targetStats = statStages.get(targetKey);
                            // If the target has no stages, the user's stages are left as they
                            // were.
                            if (targetStats != null && !targetStats.isEmpty()) {
                                // Replace user's stats with a copy of target's stats
                                Map<String, Integer> userStats = statStages.computeIfAbsent(userKey, k -> new ConcurrentHashMap<>());
                                userStats.clear(); // First clear user's stats
                                userStats.putAll(targetStats); // Then copy all of target's stats
                                LOGGER.debug("[BattleMessageSubscriber] Psych Up: Copied stats from {} to {} (targetKey: {}, userKey: {})", targetPokemon, userPokemon, targetKey, userKey);
                            } else {
                                LOGGER.debug("[BattleMessageSubscriber] Psych Up: No stats to copy from {} (targetKey: {})", targetPokemon, targetKey);
                            }
                        }
                    }
                    break;

                case "used_move":
                case "used_move_on":
                    // args[1] contains the TRANSLATED move name (e.g., "Oorstamp" or "Earthquake")
                    // args[2] contains the target's name (needed for smackdown detection)
                    // Extract the move ID from the translation key in args[1]
                    if (args != null && args.length >= 2) {
                        String localizedMoveName = safeExtractPlainText(args[1]);
                        String moveId = null;
                        String moveType = null;
                        
                        // Extract move ID from translation key (e.g., cobblemon.move.earthquake -> earthquake)
                        if (args[1] instanceof Component) {
                            Component c = (Component) args[1];
                            Object contents = c.getContents();
                            if (contents instanceof TranslatableContents) {
                                TranslatableContents tc = (TranslatableContents) contents;
                                String moveKey = tc.getKey();
                                if (moveKey != null && moveKey.startsWith("cobblemon.move.")) {
                                    // Extract move ID: cobblemon.move.earthquake -> earthquake
                                    String[] moveParts = moveKey.split("\\.");
                                    if (moveParts.length >= 3) {
                                        moveId = moveParts[2]; // "earthquake"
                                        moveType = getMoveTypeFromId(moveId);
                                    }
                                }
                            }
                        }
                        
                        if (localizedMoveName != null && moveType != null) {
                            // Register the LOCALIZED move name mapped to its type
                            // This allows the colorizer to match translated move names in chat
                            BattleMessageColorizer.registerMoveMetadata(localizedMoveName, moveType);
                            LOGGER.debug("[BattleMessageSubscriber] Registered move: '{}' -> '{}'", localizedMoveName, moveType);
                        } else {
                            LOGGER.debug("[BattleMessageSubscriber] Could not register move: '{}' (moveId: '{}', moveType: '{}')", localizedMoveName, moveId, moveType);
                        }

                        // Count down the battle-tracked PP of the player's Pokemon (tracked under the move id)
                        if (moveId != null) parseMoveUsed(safeExtractPlainText(args[0]) + " used " + moveId + "!");
                        
                        // BATON PASS: Save stats before pokemon is replaced
                        if (moveId != null && "batonpass".equals(moveId.toLowerCase())) {
                            String userFull = safeExtractPlainText(args[0]);
                            String userSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                            if (userSpecies == null && userFull != null) {
                                userSpecies = stripOwnerPrefix(userFull).toLowerCase(Locale.ROOT);
                            }
                            
                            String side = null;
                            if (userFull != null) {
                                side = ownerTextToSide.get(userFull.toLowerCase(Locale.ROOT));
                                if (side == null && userSpecies != null) {
                                    side = ownerTextToSide.get(userSpecies);
                                }
                            }
                            
                            // Baton Pass stats are only saved when the user's side is known from
                            // the owner text.
                            if (side != null && userSpecies != null) {
                                String statKey = makeSidedKey(side, userSpecies);
                                Map<String, Integer> currentStats = statStages.get(statKey);
                                if (currentStats != null && !currentStats.isEmpty()) {
                                    // Store a copy of the stats
                                    pendingBatonPassStats.put(side, new ConcurrentHashMap<>(currentStats));
                                    LOGGER.debug("[BattleMessageSubscriber] Baton Pass: Saved stats for {} side: {}", side, currentStats);
                                } else {
                                    // Store empty map to indicate Baton Pass was used but no stats
                                    pendingBatonPassStats.put(side, new ConcurrentHashMap<>());
                                    LOGGER.debug("[BattleMessageSubscriber] Baton Pass: No stats to pass for {} side", side);
                                }
                            }
                        }
                        
                        // BURN UP / DOUBLE SHOCK: Track type changes
                        if (moveId != null) {
                            String moveIdLower = moveId.toLowerCase();
                            if ("burnup".equals(moveIdLower) || "doubleshock".equals(moveIdLower)) {
                                String userFull = safeExtractPlainText(args[0]);
                                String userSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                                if (userSpecies == null && userFull != null) {
                                    userSpecies = stripOwnerPrefix(userFull).toLowerCase(Locale.ROOT);
                                }
                                
                                // Determine the side for this user, ensuring it's always set
                                String side = null;
                                
                                // The side falls back in this order: owner text, any "'s "
                                // (player), the player roster, then opponent. It stays null only
                                // when the user's text is missing.
                                if (userFull != null) {
                                    // Try exact match first
                                    side = ownerTextToSide.get(userFull.toLowerCase(Locale.ROOT));
                                    
                                    // If not found, check manually - prioritize "'s " pattern
                                    if (side == null) {
                                        if (userFull.contains("'s ")) {
                                            // Full text has "'s " = treated as player
                                            side = "player";
                                        } else if (localPlayerPokemon.contains(userSpecies)) {
                                            // Otherwise check if we know this species is from player
                                            side = "player";
                                        } else {
                                            // Default to opponent
                                            side = "opponent";
                                        }
                                    }
                                }
                                
                                if (side != null && userSpecies != null) {
                                    String storageKey = makeSidedKey(side, userSpecies);
                                    
                                    if ("burnup".equals(moveIdLower)) {
                                        burnedUp.put(storageKey, true);
                                        LOGGER.debug("[BattleMessageSubscriber] {} used Burn Up - lost Fire type! (key: {}, side: {})", 
                                            userSpecies, storageKey, side);
                                    } else { 
                                        doubleShocked.put(storageKey, true);
                                        LOGGER.debug("[BattleMessageSubscriber] {} used Double Shock - lost Electric type! (key: {}, side: {})", 
                                            userSpecies, storageKey, side);
                                    }
                                    
                                    // Store the most recently used type-changing move user by species as a fallback
                                    lastBurnUpDoubleShockSide.put(userSpecies, side);
                                }
                            }
                        }
                        
                        // SMACK DOWN / THOUSAND ARROWS: Check if this move caused grounding
                        if (localizedMoveName != null && args.length >= 3) {
                            // As a fallback, the localized name with spaces removed is compared
                            // with the ids. This matches only where the displayed name spells the
                            // id.
                            String moveLower = localizedMoveName.toLowerCase().replace(" ", "");
                            
                            // Check if it's a grounding move
                            boolean isGroundingMove = false;
                            if (moveId != null) {
                                String moveIdLower = moveId.toLowerCase();
                                isGroundingMove = "smackdown".equals(moveIdLower) || "thousandarrows".equals(moveIdLower);
                            }
                            if (!isGroundingMove) {
                                isGroundingMove = "smackdown".equals(moveLower) || "thousandarrows".equals(moveLower);
                            }
                            
                            if (isGroundingMove) {
                                String targetName = safeExtractPokemonNameFromArgs(args, 2);
                                if (targetName != null && !targetName.isBlank()) {
                                    targetName = stripOwnerPrefix(targetName);
                                    String lowerName = targetName.toLowerCase();
                                    // Grounding here is keyed by the bare lowercased name, not the
                                    // sided key that the volatile-status path uses.
                                    smackDownGrounded.put(lowerName, true);
                                    // Clear any Magnet Rise or Telekinesis effects
                                    magnetRise.remove(lowerName);
                                    telekinesis.remove(lowerName);
                                    LOGGER.debug("[BattleMessageSubscriber] {} was hit by {}! Now grounded. [from used_move_on]", targetName, localizedMoveName);
                                }
                            }
                        }
                    }
                    break;

                case "start":
                    // Log the full key for any event
                    LOGGER.debug("[BattleMessageSubscriber] START detected - Full key: {}, parts.length: {}, args.length: {}", 
                        key, parts.length, args == null ? 0 : args.length);
                    if (parts.length >= 4) {
                        String effectId = parts[3];
                        LOGGER.debug("[BattleMessageSubscriber] Effect ID: {}", effectId);
                    }
                    // Log all parts for debugging
                    for (int i = 0; i < parts.length; i++) {
                        LOGGER.debug("[BattleMessageSubscriber]   parts[{}]: {}", i, parts[i]);
                    }
                    // Handle volatile status effects (Focus Energy, Confusion, etc.)
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        // Focus Energy goes to its own handler because it writes a Crit stage
                        // rather than a flag.
                        String effectId = parts[3];
                        // Special handling for Focus Energy
                        if ("focusenergy".equals(effectId)) {
                            tryApplyFocusEnergy(args);
                        } else {
                            tryApplyVolatileStatusFromArgs(effectId, args);
                        }
                    }
                    break;

                case "end":
                    // Handle volatile status removal (Focus Energy, Confusion, etc.)
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String effectId = parts[3];
                        tryRemoveVolatileStatusFromArgs(effectId, args);
                    }
                    break;

                case "move":
                    // SMACK DOWN / THOUSAND ARROWS: Check if this move caused grounding
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String moveName = parts[3].toLowerCase();
                        LOGGER.debug("[BattleMessageSubscriber] Move message detected: {}", moveName);
                        
                        if ("smackdown".equals(moveName) || "thousandarrows".equals(moveName)) {
                            // With two or more args the target is args[1]; otherwise it is
                            // args[0].
                            String targetName = safeExtractPokemonNameFromArgs(args, args.length > 1 ? 1 : 0);
                            if (targetName != null && !targetName.isBlank()) {
                                targetName = stripOwnerPrefix(targetName);
                                String lowerName = targetName.toLowerCase();
                                smackDownGrounded.put(lowerName, true);
                                // Clear any Magnet Rise or Telekinesis effects
                                magnetRise.remove(lowerName);
                                telekinesis.remove(lowerName);
                                LOGGER.debug("[BattleMessageSubscriber] {} was hit by {}! Now grounded. [from move message]", targetName, moveName);
                            }
                        }
                    }
                    break;

                case "singleturn":
                    // ROOST: Track when Pokemon use Roost to lose Flying type
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String effectId = parts[3].toLowerCase();
                        LOGGER.debug("[BattleMessageSubscriber] Singleturn message detected: {} (turn: {})", effectId, lastTurnNumber);
                        
                        if ("roost".equals(effectId)) {
                            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
                            if (pokemonName != null && !pokemonName.isBlank()) {
                                // Build comparison strings
                                String pokemonFull = safeExtractPlainText(args[0]);
                                pokemonName = stripOwnerPrefix(pokemonName);
                                String lowerName = pokemonName.toLowerCase();
                                
                                // Get side and create sided key
                                String side = (pokemonFull != null) ? ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT)) : null;
                                
                                // Fallback if mapping fails
                                if (side == null && pokemonFull != null) {
                                    if (pokemonFull.contains("'s ")) {
                                        side = "player";
                                    } else if (localPlayerPokemon.contains(lowerName)) {
                                        side = "player";
                                    } else {
                                        side = "opponent";
                                    }
                                }
                                
                                // The turn number is stored, not a flag. isRoosted compares it
                                // with lastTurnNumber, so Roost lapses on the next turn key
                                // without any cleanup.
                                String storageKey = (side != null) ? makeSidedKey(side, lowerName) : lowerName;
                                
                                // Mark this Pokemon as having used Roost this turn
                                roosted.put(storageKey, lastTurnNumber);
                                LOGGER.debug("[BattleMessageSubscriber] {} used Roost (loses Flying type for turn {}) [from singleturn args] (key: {}, side: {})", 
                                    pokemonName, lastTurnNumber, storageKey, side);
                            }
                        }
                    }
                    break;

                case "activate":
                    // Grounding by Smack Down or Gravity via activate message
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String effectId = parts[3].toLowerCase();
                        LOGGER.debug("[BattleMessageSubscriber] Activate message detected: {}", effectId);
                        
                        // Gravity's activate key grounds the named Pokemon on its own, on top of
                        // the field-wide gravity counter.
                        if ("smackdown".equals(effectId) || "gravity".equals(effectId)) {
                            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
                            if (pokemonName != null && !pokemonName.isBlank()) {
                                pokemonName = stripOwnerPrefix(pokemonName);
                                String lowerName = pokemonName.toLowerCase();
                                smackDownGrounded.put(lowerName, true);
                                magnetRise.remove(lowerName);
                                telekinesis.remove(lowerName);
                                LOGGER.debug("[BattleMessageSubscriber] {} grounded by {}! [from activate message]", pokemonName, effectId);
                            }
                        }
                    }
                    break;

                default:
                    break;
            }

        } catch (Throwable t) {
            LOGGER.debug("[BattleMessageSubscriber] Error processing translatable message", t);
        }
    }

    private static void tryApplyAbilityPopupFromArgs(String[] parts, Object[] args) {
        try {
            // The Pokemon must be in args[0] and the ability in args[1]. If either is missing, no
            // popup is shown.
            if (args == null || args.length < 2) return;
            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (pokemonName == null || pokemonName.isBlank()) return;
            String abilityName = safeExtractAbilityNameFromArgs(args, 1);
            if (abilityName == null || abilityName.isBlank()) return;

            // The popup is recorded both per pair and globally, so key-driven popups also hold
            // back the legacy text parser.
            if (shouldShowAbilityPopup(pokemonName, abilityName)) {
                AbilityPopupRenderer.showAbilityPopup(pokemonName, abilityName);
                markAbilityPopupShown(pokemonName, abilityName);
                markAbilityPopupShownFromKey();
            }
        } catch (Throwable ignored) {
        }
    }

    private static void tryApplySwitchInFromArgs(String[] parts, Object[] args) {
        try {
            if (args == null || args.length < 2) return;
            String trainerName = safeExtractPlainText(args[0]);
            String pokemonName = safeExtractPokemonNameFromArgs(args, 1);
            if (pokemonName == null || pokemonName.isBlank()) return;

            // The trainer name must equal localPlayerName exactly, including case. A match also
            // removes the name from the opponent roster.
            if (localPlayerName != null && trainerName != null && trainerName.equals(localPlayerName)) {
                localPlayerPokemon.add(pokemonName.toLowerCase());
                opponentPokemon.remove(pokemonName.toLowerCase());
                LOGGER.debug("[BattleMessageSubscriber] Tracked player Pokemon (switch-in via TK): {}", pokemonName);
            } else if (!localPlayerPokemon.contains(pokemonName.toLowerCase())) {
                // A name already on the player roster is not added to the opponent roster, so a
                // species both trainers use stays listed as the player's.
                opponentPokemon.add(pokemonName.toLowerCase());
                BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                LOGGER.debug("[BattleMessageSubscriber] Tracked opponent Pokemon (switch-in via TK): {}", pokemonName);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void tryApplySwitchOutFromArgs(String[] parts, Object[] args) {
        try {
            if (args == null || args.length < 1) return;
            
            String pokemonName = null;
            // The Pokemon is looked for in args[1] first, as in owner-labelled keys, then in
            // args[0].
            if (args.length >= 2) {
                pokemonName = safeExtractPokemonNameFromArgs(args, 1);
            }
            if (pokemonName == null || pokemonName.isBlank()) {
                pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            }
            if (pokemonName == null || pokemonName.isBlank()) return;
            pokemonName = stripOwnerPrefix(pokemonName);
            // withdraw.self is the player's Pokemon, withdraw.other an opponent's (as switch.self/switch.other)
            String side = parts.length < 4 ? null : "self".equals(parts[3]) ? "player" : "opponent";
            // A key with fewer than four segments stays unsided, which clears matching entries on
            // both sides. A sided key limits both clears to that side: clearStatStagesForPokemon
            // matches it exactly, and clearVolatileStatus only recurses into both sides for
            // unsided names.
            String key = side != null ? makeSidedKey(side, pokemonName) : pokemonName;

            // Clear stat stages for the Pokemon that switched out
            clearStatStagesForPokemon(key);
            
            // Clear volatile status effects for the switching Pokemon
            clearVolatileStatus(key);
            
            LOGGER.debug("[BattleMessageSubscriber] Switch-out (TK): Cleared stat stages and volatile status for {}", pokemonName);
        } catch (Throwable ignored) {
        }
    }

    private static boolean shouldShowAbilityPopup(String pokemonName, String abilityName) {
        try {
            // Popups are keyed by the lowercased "pokemon|ability" pair, and the same pair is
            // shown again only after 1500 ms. A popup shown at t=0 is skipped at t=1200 and shown
            // again at t=1600.
            String k = (pokemonName + "|" + abilityName).toLowerCase(Locale.ROOT);
            long now = System.currentTimeMillis();
            Long last = recentAbilityPopups.get(k);
            return (last == null) || (now - last > ABILITY_POPUP_DEDUPE_WINDOW_MS);
        } catch (Throwable ignored) {
            // If the check itself fails, the popup is shown rather than lost.
            return true;
        }
    }

    private static void markAbilityPopupShown(String pokemonName, String abilityName) {
        try {
            String k = (pokemonName + "|" + abilityName).toLowerCase(Locale.ROOT);
            recentAbilityPopups.put(k, System.currentTimeMillis());
        } catch (Throwable ignored) {}
    }

    private static void markAbilityPopupShownFromKey() {
        try { lastAbilityPopupFromKeyMs = System.currentTimeMillis(); } catch (Throwable ignored) {}
    }

    private static boolean shouldRunLegacyAbilityParsing() {
        try {
            long now = System.currentTimeMillis();
            // This returns false for 2000 ms after a key-driven popup, so the English text parser
            // does not show the same ability a second time.
            return (now - lastAbilityPopupFromKeyMs) > SUPPRESS_LEGACY_ABILITY_WINDOW_MS;
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static String safeExtractAbilityNameFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object o = args[idx];
            if (o instanceof Component c) {
                if (c.getContents() instanceof TranslatableContents tc) {
                    String key = tc.getKey();
                    if (key != null) {
                        String[] p = key.split("\\.");
                        if (p.length >= 3) {
                            // The last key segment is preferred over the localized text.
                            // "cobblemon.ability.quick_draw" gives "Quick Draw", while an id
                            // without separators, like "moldbreaker", gives "Moldbreaker".
                            String id = p[p.length - 1];
                            if (id != null && !id.isBlank()) return formatIdentifierToTitle(id);
                        }
                    }
                    // Keys with fewer than three segments, or a blank last segment, fall back to
                    // the first nested arg and then to the component's own text.
                    Object[] a = tc.getArgs();
                    if (a != null && a.length > 0) {
                        String s = safeExtractPlainText(a[0]);
                        if (s != null && !s.isBlank()) return s;
                    }
                }
                try {
                    String s = c.getString();
                    if (s != null && !s.isBlank()) return s;
                } catch (Throwable ignored2) {}
            }
            // Non-components fall back to String.valueOf, and a blank result is treated as
            // missing.
            String s = String.valueOf(o);
            return (s != null && !s.isBlank()) ? s : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String safeExtractPlainText(Object o) {
        try {
            if (o == null) return null;
            if (o instanceof Component c) {
                try {
                    String s = c.getString();
                    // Blank text counts as missing, so callers only need to test the result for
                    // null.
                    if (s != null && !s.isBlank()) return s;
                } catch (Throwable ignored) {}
                return null;
            }
            String s = String.valueOf(o);
            return (s != null && !s.isBlank()) ? s : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String formatIdentifierToTitle(String id) {
        try {
            String s = id;
            if (s == null) return null;
            // Underscores and hyphens both become spaces, and only each word's first letter is
            // raised, so "well-baked_body" gives "Well Baked Body".
            s = s.replace('_', ' ').replace('-', ' ').trim();
            if (s.isEmpty()) return null;
            String[] parts = s.split("\\s+");
            StringBuilder out = new StringBuilder();
            for (String p : parts) {
                if (p.isBlank()) continue;
                if (out.length() > 0) out.append(' ');
                out.append(Character.toUpperCase(p.charAt(0)));
                if (p.length() > 1) out.append(p.substring(1));
            }
            return out.toString();
        } catch (Throwable ignored) {
            // On any failure the id is returned unchanged.
            return id;
        }
    }

    private static void tryApplyTerastallizationFromArgs(String[] parts, Object[] args) {
        try {
            LOGGER.debug("[BattleMessageSubscriber] tryApplyTerastallizationFromArgs called");
            if (args == null || args.length == 0) {
                LOGGER.debug("[BattleMessageSubscriber] Tera: No args!");
                return;
            }
            String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
            LOGGER.debug("[BattleMessageSubscriber] Tera: speciesId='{}'", speciesId);
            // If no species key is found, the display text is used with its owner prefix removed
            // and the rest lowercased.
            if (speciesId == null || speciesId.isBlank()) {
                String pokemonFull = safeExtractPlainText(args[0]);
                if (pokemonFull != null) {
                    speciesId = stripOwnerPrefix(pokemonFull).toLowerCase(Locale.ROOT);
                    LOGGER.debug("[BattleMessageSubscriber] Tera: speciesId from stripOwnerPrefix='{}'", speciesId);
                }
            }
            if (speciesId == null || speciesId.isBlank()) return;

            String pokemonFull = safeExtractPlainText(args[0]);
            String side = null;
            if (pokemonFull != null) {
                side = ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT));
                if (side == null) side = ownerTextToSide.get(speciesId);
            }
            LOGGER.debug("[BattleMessageSubscriber] Tera: speciesId='{}' pokemonFull='{}' -> side='{}' (map keys: {})", speciesId, pokemonFull, side, ownerTextToSide.keySet());

            String teraType = null;
            if (args.length >= 2) {
                teraType = safeExtractTypeNameFromArgs(args, 1);
                LOGGER.debug("[BattleMessageSubscriber] Tera: teraType from args[1]='{}'", teraType);
            }
            if ((teraType == null || teraType.isBlank()) && parts != null) {
                // Without a type in args[1], each key segment is tried as a type id, and the first
                // one that names a type wins.
                for (String p : parts) {
                    if (p == null) continue;
                    String t = typeNameFromId(p);
                    if (t != null) { teraType = t; LOGGER.debug("[BattleMessageSubscriber] Tera: teraType from parts='{}'", teraType); break; }
                }
            }
            if (teraType != null && !teraType.isBlank()) {
                // The Tera type is stored under the sided key when the owner text is mapped.
                // Otherwise it goes under the bare species id, which only the unsided getter
                // finds.
                String storageKey = (side != null) ? makeSidedKey(side, speciesId) : speciesId;
                terastallized.put(storageKey, teraType);
                LOGGER.debug("[BattleMessageSubscriber] Tera STORED: '{}' -> {}", storageKey, teraType);
            } else {
                LOGGER.debug("[BattleMessageSubscriber] Tera: No teraType found!");
            }
        } catch (Throwable t) { LOGGER.debug("[BattleMessageSubscriber] Tera error", t); }
    }

    private static void tryApplyMegaEvolutionFromArgs(String[] parts, Object[] args) {
        try {
            LOGGER.debug("[BattleMessageSubscriber] tryApplyMegaEvolutionFromArgs called - key: {}, args: {}", String.join(".", parts), args == null ? 0 : args.length);
            
            // Without a form, the X/Y choice is made from the message text inside the shared
            // handler.
            tryApplyMegaEvolutionFromArgsWithForm(parts, args, null);
        } catch (Throwable t) { 
            LOGGER.debug("[BattleMessageSubscriber] Error in tryApplyMegaEvolutionFromArgs", t); 
        }
    }
    
    private static void tryApplyMegaEvolutionFromArgsWithForm(String[] parts, Object[] args, String megaForm) {
        try {
            LOGGER.debug("[BattleMessageSubscriber] tryApplyMegaEvolutionFromArgsWithForm called - key: {}, args: {}, form: {}", String.join(".", parts), args == null ? 0 : args.length, megaForm);
            if (args == null || args.length == 0) { 
                LOGGER.warn("[BattleMessageSubscriber] Mega: No args provided!"); return; 
            }
            // Determine species arg index: 0 for self message, 1 if owner label precedes and looks like a label
            int speciesIdx = (args.length >= 2 && safeLooksLikeActorLabel(args[0])) ? 1 : 0;
            String idKeyLower = safeExtractPokemonSpeciesIdLowerFromArgs(args, speciesIdx);
            if (idKeyLower == null || idKeyLower.isBlank()) { 
                LOGGER.debug("[BattleMessageSubscriber] Mega: Failed to extract Pokemon species ID from args"); return; 
            }
            
            // Resolve side for this Pokemon
            String pokemonFull = safeExtractPlainText(args[speciesIdx]);
            String side = null;
            if (pokemonFull != null) {
                side = ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT));
                if (side == null) side = ownerTextToSide.get(idKeyLower);
            }
            LOGGER.debug("[BattleMessageSubscriber] Mega: species='{}' pokemonFull='{}' -> side='{}'", idKeyLower, pokemonFull, side);
            
            // Extract mega form from message if not provided (check for X or Y)
            if (megaForm == null && args.length > 0) {
                // Try to get the form from the message text
                for (Object arg : args) {
                    if (arg instanceof Component c) {
                        String text = c.getString().toLowerCase();
                        // Every Component arg is scanned for X/Y wording, and the first one that
                        // matches decides the form.
                        if (text.contains("x form") || text.contains("mega x") || text.contains("-x")) {
                            megaForm = "x"; break;
                        } else if (text.contains("y form") || text.contains("mega y") || text.contains("-y")) {
                            megaForm = "y"; break;
                        }
                    }
                }
            }
            
            String storageKey = (side != null) ? makeSidedKey(side, idKeyLower) : idKeyLower;
            // The first mega message for a key wins. Later messages for the same Pokemon, even
            // ones with an X/Y form, do not replace the stored types.
            if (megaEvolved.containsKey(storageKey)) {
                LOGGER.debug("[BattleMessageSubscriber] Mega: Types already set for '{}', skipping", storageKey); return;
            }
            
            // Get Mega form types for this specific species and form
            // This ensures we only store the types for the CURRENT mega form
            List<String> megaTypes = getMegaFormTypes(idKeyLower, megaForm);
            // A species without types from getMegaFormTypes, such as Charizard with no X/Y form,
            // still gets an empty list, so isMegaEvolved reports it.
            if (megaTypes == null || megaTypes.isEmpty()) {
                // Store empty list
                megaTypes = Collections.emptyList();
            }
            
            megaEvolved.put(storageKey, megaTypes);
            LOGGER.debug("[BattleMessageSubscriber] Mega stored: '{}' (form={}) with types: {}", storageKey, megaForm, megaTypes);
            
            CritChanceCache.markForClearing();
            
            // Register mega evolution text for colorization
            if (parts.length >= 3 && "mega".equals(parts[2])) {
                try {
                    String fullKey = String.join(".", parts);
                    // The full localized sentence is rebuilt from the key and args, so the
                    // colorizer gets the exact phrase the chat will show.
                    Component megaMessage = Component.translatable(fullKey, args);
                    String localizedText = megaMessage.getString();
                    LOGGER.debug("[BattleMessageSubscriber] Mega Evolution full message: '{}'", localizedText);
                    
                    String lowerText = localizedText.toLowerCase();
                    
                    // Find and extract just the mega evolution announcement phrase
                    if (args.length > 0 && args[0] instanceof Component pokemonComp) {
                        String pokemonText = pokemonComp.getString();
                        // Remove the Pokemon name to get the rest of the phrase
                        String messageWithoutPokemon = localizedText.replace(pokemonText, "").trim();
                        
                        // Once the Pokemon's own text is removed, the rest of the sentence is the
                        // same for every Pokemon, so it can be matched in later chat lines.
                        if (!messageWithoutPokemon.isEmpty()) {
                            // Register the entire phrase that remains without the Pokemon name
                            BattleMessageColorizer.registerEffectMetadata(messageWithoutPokemon, "mega_evolved");
                            LOGGER.debug("[BattleMessageSubscriber] Registered Mega Evolution phrase for colorization: '{}'", messageWithoutPokemon);
                        }
                    }
                    
                    // Register common "Mega Evolved!" patterns in case exact match fails
                    BattleMessageColorizer.registerEffectMetadata("Mega Evolved!", "mega_evolved");
                    BattleMessageColorizer.registerEffectMetadata("Mega Evolved", "mega_evolved");
                    BattleMessageColorizer.registerEffectMetadata("mega evolved!", "mega_evolved");
                    BattleMessageColorizer.registerEffectMetadata("mega evolved", "mega_evolved");
                    LOGGER.debug("[BattleMessageSubscriber] Registered 'Mega Evolved!' variations for colorization");
                    
                    // Also try to find and register any phrase containing "Mega"
                    if (lowerText.contains("mega")) {
                        String[] words = localizedText.split("\\s+");
                        // Each word containing "mega" is paired with the word after it. A "mega"
                        // that is the last word is skipped because no next word exists.
                        for (int i = 0; i < words.length - 1; i++) {
                            if (words[i].toLowerCase().contains("mega")) {
                                // Pair the word with the one after it, with and without a trailing "!"
                                String phrase = words[i] + " " + words[i+1];
                                // Only one trailing punctuation mark is stripped, and the "!" form
                                // is registered too, so "Mega Evolved!" and "Mega Evolved" both
                                // match.
                                String cleanPhrase = phrase.replaceAll("[!?.,;]$", ""); // Remove trailing punctuation
                                BattleMessageColorizer.registerEffectMetadata(cleanPhrase, "mega_evolved");
                                BattleMessageColorizer.registerEffectMetadata(cleanPhrase + "!", "mega_evolved");
                                LOGGER.debug("[BattleMessageSubscriber] Registered Mega Evolution phrases: '{}' and '{}!'", cleanPhrase, cleanPhrase);
                            }
                        }
                    }
                } catch (Throwable regError) {
                    LOGGER.debug("[BattleMessageSubscriber] Failed to register Mega Evolution colorization metadata", regError);
                }
            }
        } catch (Throwable t) { LOGGER.debug("[BattleMessageSubscriber] Mega extraction error", t); }
    }
    


    private static boolean safeLooksLikeActorLabel(Object arg0) {
        try {
            if (arg0 == null) return false;
            String s = (arg0 instanceof Component c) ? c.getString() : String.valueOf(arg0);
            if (s == null) return false;
            String lower = s.toLowerCase(Locale.ROOT);
            // These labels mark an actor wrapper rather than a Pokemon, so the species is in the
            // next argument.
            return lower.contains("owned pokemon") || lower.contains("opposing pokemon") || lower.contains("wild pokemon")
                    || lower.contains("ally pokemon") || lower.contains("enemy pokemon");
        } catch (Throwable ignored) { return false; }
    }

    private static String safeExtractPokemonSpeciesIdLowerFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) {
                LOGGER.debug("[BattleMessageSubscriber] Mega Extract: Invalid args or index (args={}, idx={})", args == null ? "null" : args.length, idx); 
                return null;
            }
            Object o = args[idx];
            LOGGER.debug("[BattleMessageSubscriber] Mega Extract: args[{}] = {} (type: {})", idx, o, o == null ? "null" : o.getClass().getSimpleName());
            
            if (o instanceof Component c) {
                LOGGER.debug("[BattleMessageSubscriber] Mega Extract: Component string: '{}', contents type: {}", c.getString(), c.getContents().getClass().getSimpleName());
                if (c.getContents() instanceof TranslatableContents tc) {
                    String key = tc.getKey();
                    LOGGER.debug("[BattleMessageSubscriber] Mega Extract: Translation key: '{}'", key);
                    // Case 1: direct species key
                    if (key != null && key.startsWith("cobblemon.species.")) {
                        String[] p = key.split("\\.");
                        if (p.length >= 3) {
                            String id = p[2];
                            // A third segment of "name" is not a species id and is rejected.
                            if (id != null && !id.isBlank() && !id.equals("name")) {
                                String result = id.toLowerCase(Locale.ROOT);
                                LOGGER.debug("[BattleMessageSubscriber] Mega Extract: SUCCESS - Extracted species ID: '{}'", result); 
                                return result;
                            }
                        }
                    } else if (key != null && (key.contains("owned_pokemon") || key.contains("enemy_pokemon") || key.contains("wild_pokemon"))) {
                        // Case 2: wrapped owner key; recurse into nested args
                        LOGGER.debug("[BattleMessageSubscriber] Mega Extract: Found wrapper key '{}', checking nested args", key);
                        // Owner wrapper keys hold the species in their own args, so each nested
                        // arg is searched recursively until one yields an id.
                        Object[] nestedArgs = tc.getArgs();
                        if (nestedArgs != null) {
                            for (int i = 0; i < nestedArgs.length; i++) {
                                LOGGER.debug("[BattleMessageSubscriber] Mega Extract: Checking nested arg[{}]", i);
                                String nestedResult = safeExtractPokemonSpeciesIdLowerFromArgs(nestedArgs, i);
                                if (nestedResult != null) {
                                    LOGGER.debug("[BattleMessageSubscriber] Mega Extract: SUCCESS from nested - Extracted species ID: '{}'", nestedResult);
                                    return nestedResult;
                                }
                            }
                        }
                    } else {
                        LOGGER.debug("[BattleMessageSubscriber] Mega Extract: Translation key doesn't start with 'cobblemon.species.': '{}'", key);
                    }
                } else {
                    LOGGER.debug("[BattleMessageSubscriber] Mega Extract: Component contents is not TranslatableContents");
                }
            } else {
                LOGGER.debug("[BattleMessageSubscriber] Mega Extract: Argument is not a Component");
            }
        } catch (Throwable t) { 
            LOGGER.debug("[BattleMessageSubscriber] Mega Extract: Exception", t); 
        }
        LOGGER.debug("[BattleMessageSubscriber] Mega Extract: FAILED to extract species ID");
        return null;
    }

    private static String safeExtractPokemonSpeciesNameFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object o = args[idx];
            if (!(o instanceof Component c)) return null;
            if (!(c.getContents() instanceof TranslatableContents tc)) return null;
            String key = tc.getKey();
            if (key == null) return null;
            String[] p = key.split("\\.");
            if (p.length < 3) return null;
            String id = p[p.length - 1];
            if (id == null || id.isBlank()) return null;
            return formatIdentifierToTitle(id);
        } catch (Throwable ignored) { return null; }
    }

    private static String safeExtractTypeNameFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object o = args[idx];
            if (o instanceof Component c && c.getContents() instanceof TranslatableContents tc) {
                String[] p = tc.getKey().split("\\.");
                if (p.length >= 3) return typeNameFromId(p[2]);
            }
            // A non-component arg is read as a type id from its string form.
            return typeNameFromId(String.valueOf(o));
        } catch (Throwable ignored) { return null; }
    }

    private static String typeNameFromId(String id) {
        try {
            if (id == null) return null;
            String t = id.toLowerCase(Locale.ROOT);
            // Only the last dotted segment counts, so "cobblemon.type.fire" gives "Fire". Stellar
            // is accepted; anything else, such as "???", gives null.
            if (t.contains(".")) { String[] p = t.split("\\."); t = p[p.length - 1]; }
            return switch (t) {
                case "normal" -> "Normal"; case "fire" -> "Fire"; case "water" -> "Water"; case "electric" -> "Electric";
                case "grass" -> "Grass"; case "ice" -> "Ice"; case "fighting" -> "Fighting"; case "poison" -> "Poison";
                case "ground" -> "Ground"; case "flying" -> "Flying"; case "psychic" -> "Psychic"; case "bug" -> "Bug";
                case "rock" -> "Rock"; case "ghost" -> "Ghost"; case "dragon" -> "Dragon"; case "dark" -> "Dark";
                case "steel" -> "Steel"; case "fairy" -> "Fairy"; case "stellar" -> "Stellar"; default -> null;
            };
        } catch (Throwable ignored) { return null; }
    }

    private static boolean isSelfSide(Object[] args) {
        try {
            // With no args, or no translatable first arg, the side defaults to the player.
            if (args == null || args.length == 0) return true;
            Object a0 = args[0];
            if (!(a0 instanceof Component c) || !(c.getContents() instanceof TranslatableContents tc)) return true;
            return tc.getKey().contains("ally") || tc.getKey().contains("self");
        } catch (Throwable e) { return true; }
    }

    /**
     * parts[3] names the side in sided keys. Otherwise the first arg's key is checked for "ally"
     * or "self".
     */
    private static String determineSideFromPartsOrArgs(String[] parts, Object[] args) {
        try {
            if (parts != null && parts.length >= 4) {
                String p = parts[3].toLowerCase(Locale.ROOT);
                // Opponent words are checked before self words, so a segment containing both
                // counts as the opponent.
                if (p.contains("opponent") || p.contains("foe") || p.contains("enemy")) return "opponent";
                if (p.contains("self") || p.contains("ally") || p.contains("player")) return "player";
            }
        } catch (Throwable ignored) {
        }
        return isSelfSide(args) ? "player" : "opponent";
    }

    private static boolean applySideEffectFromId(String side, String effectId) {
        try {
            // A missing side defaults to the player.
            if (side == null) side = "player";
            if (effectId == null) return false;
            String id = effectId.toLowerCase(Locale.ROOT);
            // Eight-turn screens apply only to the player's side, because the Light Clay flag
            // comes from checking the player's team. The opponent's screens always get 5.
            int screenDuration = hasLightClay && "player".equals(side) ? 8 : 5;
            // Light Screen: matches lightscreen, light_screen
            if (id.contains("lightscreen") || id.contains("light_screen")) {
                setScreen(side, "Light Screen", screenDuration);
                return true;
            }
            // Reflect: matches reflect, reflectscreen, but NOT reflecttype
            if ((id.contains("reflect") || id.contains("reflectscreen")) && !id.contains("reflecttype")) {
                setScreen(side, "Reflect", screenDuration);
                return true;
            }
            // Aurora Veil: matches auroraveil, aurora_veil
            if (id.contains("auroraveil") || id.contains("aurora_veil")) {
                setScreen(side, "Aurora Veil", screenDuration);
                return true;
            }
            // Mist: matches mist, but NOT misty
            if (id.contains("mist") && !id.contains("misty")) {
                // Mist, Safeguard and Lucky Chant always last 5 turns, with no Light Clay
                // extension.
                setScreen(side, "Mist", 5);
                return true;
            }
            // Safeguard: matches safeguard
            if (id.contains("safeguard")) {
                setScreen(side, "Safeguard", 5);
                return true;
            }
            // Lucky Chant: matches luckychant, lucky_chant
            if (id.contains("luckychant") || id.contains("lucky_chant")) {
                setScreen(side, "Lucky Chant", 5);
                return true;
            }
            // Tailwind: matches tailwind
            if (id.contains("tailwind")) {
                // Tailwind is kept apart from screens and always starts at 4, regardless of Light
                // Clay.
                tailwind.put(side, 4);
                return true;
            }
            return false;
        } catch (Throwable ignored) {

            return false;
        }
    }

    private static boolean removeSideEffectFromId(String side, String effectId) {
        try {
            if (side == null) side = "player";
            if (effectId == null) return false;
            String id = effectId.toLowerCase(Locale.ROOT);
            // Light Screen: matches lightscreen, light_screen
            if (id.contains("lightscreen") || id.contains("light_screen")) {
                removeScreen(side, "Light Screen");
                return true;
            }
            // Reflect: matches reflect, reflectscreen, but NOT reflecttype
            if ((id.contains("reflect") || id.contains("reflectscreen")) && !id.contains("reflecttype")) {
                removeScreen(side, "Reflect");
                return true;
            }
            // Aurora Veil: matches auroraveil, aurora_veil
            if (id.contains("auroraveil") || id.contains("aurora_veil")) {
                removeScreen(side, "Aurora Veil");
                return true;
            }
            // Mist: matches mist, but NOT misty
            if (id.contains("mist") && !id.contains("misty")) {
                removeScreen(side, "Mist");
                return true;
            }
            // Safeguard: matches safeguard
            if (id.contains("safeguard")) {
                removeScreen(side, "Safeguard");
                return true;
            }
            // Lucky Chant: matches luckychant, lucky_chant
            if (id.contains("luckychant") || id.contains("lucky_chant")) {
                removeScreen(side, "Lucky Chant");
                return true;
            }
            // Tailwind: matches tailwind
            if (id.contains("tailwind")) {
                tailwind.remove(side);
                return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void setWeatherFromId(String weatherId) {
        // A null id is treated as empty and ends in the unknown branch.
        String id = weatherId == null ? "" : weatherId.toLowerCase(Locale.ROOT);
        String previousWeather = currentWeather;
        // Primal weathers are matched by exact id before the substring tests for ordinary weather,
        // so they always get the permanent -1 count.
        boolean isPrimalWeather = false;
        // Check primal weathers first
        if (id.equals("primordialsea")) {
            currentWeather = "Heavy Rain";
            isPrimalWeather = true;
        } else if (id.equals("desolateland")) {
            currentWeather = "Harsh Sunlight";
            isPrimalWeather = true;
        } else if (id.equals("deltastream")) {
            currentWeather = "Strong Winds";
            isPrimalWeather = true;
        }
        // Then check normal weathers
        else if (id.contains("rain")) currentWeather = "Rain";
        else if (id.contains("sun") || id.equals("sunnyday")) currentWeather = "Sun";
        else if (id.contains("sandstorm")) currentWeather = "Sandstorm";
        else if (id.contains("hail")) currentWeather = "Hail";
        else if (id.contains("snow")) currentWeather = "Snow";
        else {
            // An unrecognized id returns here before any turn bookkeeping, leaving the previous
            // weather and its count untouched.
            LOGGER.debug("[BattleMessageSubscriber] Unknown weather ID: '{}'", weatherId);
            return;
        }

        // Re-setting the weather already in place keeps the running count and start turn. Only a
        // different weather restarts the countdown.
        boolean weatherChanged = !currentWeather.equals(previousWeather);
        if (isPrimalWeather) {
            weatherTurns = -1; // Infinite duration for primal weather
            weatherStartTurn = 0; // Not applicable for primal weather
            LOGGER.debug("[BattleMessageSubscriber] Primal weather set to '{}' (permanent, ID: '{}')", currentWeather, weatherId);
        } else {
            // Non-primal weather lasts 8 turns while hasWeatherRock is set, whichever side set the
            // weather, and 5 otherwise.
            int weatherDuration = hasWeatherRock ? 8 : 5;
            if (weatherChanged) {
                weatherTurns = weatherDuration;
                weatherStartTurn = currentTurnNumber; // Track when weather was set
                weatherJustSet = true; // Mark as just set
                LOGGER.debug("[BattleMessageSubscriber] Weather CHANGED to '{}' with {} turns on turn {} (ID: '{}')", currentWeather,
                        weatherTurns, currentTurnNumber, weatherId);
            } else {
                // Same weather re-set
                LOGGER.debug("[BattleMessageSubscriber] Weather '{}' refreshed (ID: '{}')", currentWeather, weatherId);
            }
        }

    }

    private static void setTerrainFromId(String terrainId) {
        if (terrainId == null) return;
        String id = terrainId.toLowerCase(Locale.ROOT);
        if (id.contains("electric")) currentTerrain = "Electric Terrain";
        else if (id.contains("grassy")) currentTerrain = "Grassy Terrain";
        else if (id.contains("misty")) currentTerrain = "Misty Terrain";
        else if (id.contains("psychic")) currentTerrain = "Psychic Terrain";
        // An unrecognized id keeps the previous currentTerrain. The count then becomes 5 if a
        // terrain was already recorded, else 0.
        terrainTurns = currentTerrain.isEmpty() ? 0 : 5;
        // Terrain set before the first turn key is stamped as turn 1, so the turn-1 key is skipped
        // and counting starts at the turn-2 key.
        terrainStartTurn = lastTurnNumber > 0 ? lastTurnNumber : 1;
    }

    private static void setRoomFromId(String effectId) {
        if (effectId == null) return;
        String id = effectId.toLowerCase(Locale.ROOT);
        // Only the first matching id is applied, and each effect lasts 5 turns.
        if (id.contains("trickroom")) trickRoomTurns = 5;
        else if (id.contains("gravity")) gravityTurns = 5;
        else if (id.contains("wonderroom")) wonderRoomTurns = 5;
        else if (id.contains("magicroom")) magicRoomTurns = 5;
        else if (id.contains("watersport")) waterSportTurns = 5;
        else if (id.contains("mudsport")) mudSportTurns = 5;
    }
    private static void clearRoomFromId(String effectId) {
        if (effectId == null) return;
        String id = effectId.toLowerCase(Locale.ROOT);
        if (id.contains("trickroom")) trickRoomTurns = 0;
        else if (id.contains("gravity")) gravityTurns = 0;
        else if (id.contains("wonderroom")) wonderRoomTurns = 0;
        else if (id.contains("magicroom")) magicRoomTurns = 0;
        else if (id.contains("watersport")) waterSportTurns = 0;
        else if (id.contains("mudsport")) mudSportTurns = 0;
    }

    private static void applyHazardFromId(String side, String hazardId) {
        String hazard = hazardDisplayName(hazardId);
        if (hazard.isEmpty()) return;
        // Spikes stack to 3 and Toxic Spikes to 2. Stealth Rock and Sticky Web are single layers.
        if (hazard.equals("Spikes")) addHazardLayer(side, hazard, 3);
        else if (hazard.equals("Toxic Spikes")) addHazardLayer(side, hazard, 2);
        else setHazard(side, hazard, 1);
    }

    private static String hazardDisplayName(String hazardId) {
        if (hazardId == null) return "";
        String id = hazardId.toLowerCase(Locale.ROOT);
        if (id.contains("stealthrock")) return "Stealth Rock";
        // "toxicspikes" also contains "spikes", so it is checked first
        if (id.contains("toxicspikes")) return "Toxic Spikes";
        if (id.contains("spikes")) return "Spikes";
        if (id.contains("stickyweb")) return "Sticky Web";
        return "";
    }

    /**
     * Generic stat boost/drop handler using careful argument extraction
     */
    private static void tryApplyStatBoost(String[] parts, Object[] args, boolean isBoost) {
        try {
            if (parts.length < 4 || args == null || args.length < 2) return;

            // For a key like cobblemon.battle.boost.sharp, parts[3] is "sharp". args[0] holds the
            // Pokemon and args[1] the stat component.
            String severity = parts[3];
            String pokemonSpecies = safeExtractPokemonNameFromArgs(args, 0);
            String pokemonFullText = safeExtractPlainText(args[0]);
            // The stat id is the third segment of the stat's translation key, so entries written
            // here use lower-case ids, which getStatStage looks up.
            String stat = safeExtractStatIdFromArgs(args, 1);

            if (pokemonSpecies == null || stat == null) {
                return;
            }

            // Strip owner prefix to get clean species name for the statStages key
            String pokemon = stripOwnerPrefix(pokemonSpecies);
            String lowerPokemon = pokemon.toLowerCase(Locale.ROOT);

            // Detect which side this Pokemon belongs to
            String side = null;

            // First try mapping from full text
            if (pokemonFullText != null) {
                side = ownerTextToSide.get(pokemonFullText.toLowerCase(Locale.ROOT));
            }

            // Try lowercase pokemon name
            if (side == null) {
                side = ownerTextToSide.get(lowerPokemon);
            }

            // If not found, determine side from owner prefix
            if (side == null && pokemonFullText != null) {
                // While localPlayerName is still unknown, text with an owner prefix stays unsided
                // here, and only the roster lookup below can decide it.
                if (pokemonFullText.contains("'s ") && localPlayerName != null) {
                    // Owned Pokemon with an owner name prefix
                    int apostropheIdx = pokemonFullText.indexOf("'s ");
                    if (apostropheIdx > 0) {
                        String ownerName = pokemonFullText.substring(0, apostropheIdx);
                        if (ownerName.equalsIgnoreCase(localPlayerName)) {
                            side = "player";
                        } else {
                            side = "opponent";
                        }
                    }
                } else if (!pokemonFullText.contains("'s ")) {
                    // Wild Pokemon has no "'s " prefix - always assume opponent
                    side = "opponent";
                    LOGGER.debug("[SIDE_DETECT] No owner prefix, assuming wild/opponent: '{}'", pokemonFullText);
                }
            }

            // Last resort: lookup by clean species name
            if (side == null) {
                if (localPlayerPokemon.contains(lowerPokemon)) {
                    side = "player";
                } else if (opponentPokemon.contains(lowerPokemon)) {
                    side = "opponent";
                }
            }

            LOGGER.debug("[SIDE_DETECT] pokemonFullText='{}', pokemonSpecies='{}' -> side='{}' (map keys: {})",
                    pokemonFullText, pokemonSpecies, side, ownerTextToSide.keySet());

            // Use sided key when the side is known
            String statKey = (side != null) ? makeSidedKey(side, pokemon) : pokemon;

            // Without a side, the bare name is used as given and is not lowercased. The unsided
            // getters find it through an exact match and then a case-insensitive match. Stage
            // values stay within -6 to +6.
            Map<String, Integer> stages = statStages.computeIfAbsent(statKey, k -> new java.util.concurrent.ConcurrentHashMap<>());

            // Magnitude based on severity
            int delta = switch (severity) {
                case "1", "slight" -> 1;
                case "2", "sharp" -> 2;
                case "3", "drastic", "severe" -> 3;
                // "max" moves the stage by 6, which reaches the +6 or -6 limit from any starting
                // stage.
                case "max" -> 6;
                // Unknown severities count as 1 rather than being dropped.
                default -> {
                    LOGGER.warn("[BattleMessageSubscriber] Unknown severity '{}', defaulting to 1", severity);
                    yield 1;
                }
            };

            int current = stages.getOrDefault(stat, 0);
            // Stages are clamped to the range -6 to +6. At +5 a sharp boost of 2 gives +6, and at
            // -5 a drastic drop of 3 gives -6.
            int next = isBoost ? Math.min(6, current + delta) : Math.max(-6, current - delta);
            stages.put(stat, next);

            LOGGER.debug("[STAT_APPLIED] {} {} {} -> {} (key: '{}', side: {})",
                    pokemon, stat, current, next, statKey, side);

        } catch (Throwable t) {
            LOGGER.debug("[BattleMessageSubscriber] Error in tryApplyStatBoost", t);
        }
    }

    /**
     * Apply Focus Energy, which sets the crit stage to +2
     */
    private static void tryApplyFocusEnergy(Object[] args) {
        try {
            if (args == null || args.length < 1) {
                LOGGER.debug("[BattleMessageSubscriber] tryApplyFocusEnergy: No args provided");
                return;
            }

            // Get the Pokemon species name
            String pokemonSpecies = safeExtractPokemonNameFromArgs(args, 0);
            String pokemonFullText = safeExtractPlainText(args[0]);

            if (pokemonSpecies == null || pokemonSpecies.isBlank()) {
                LOGGER.debug("[BattleMessageSubscriber] tryApplyFocusEnergy: Failed to extract Pokemon name");
                return;
            }

            String pokemonName = stripOwnerPrefix(pokemonSpecies);
            String lowerPokemon = pokemonName.toLowerCase(Locale.ROOT);

            // Detect side using same logic as tryApplyStatBoost()
            String side = null;

            // First try mapping from full text
            if (pokemonFullText != null) {
                side = ownerTextToSide.get(pokemonFullText.toLowerCase(Locale.ROOT));
            }

            // Try lowercase pokemon name
            if (side == null) {
                side = ownerTextToSide.get(lowerPokemon);
            }

            // If not found, determine side from owner prefix
            if (side == null && pokemonFullText != null) {
                if (pokemonFullText.contains("'s ") && localPlayerName != null) {
                    int apostropheIdx = pokemonFullText.indexOf("'s ");
                    if (apostropheIdx > 0) {
                        String ownerName = pokemonFullText.substring(0, apostropheIdx);
                        if (ownerName.equalsIgnoreCase(localPlayerName)) {
                            side = "player";
                        } else {
                            side = "opponent";
                        }
                    }
                } else if (!pokemonFullText.contains("'s ")) {
                    side = "opponent"; // Wild Pokemon
                }
            }

            // Last resort: lookup by clean species name
            if (side == null) {
                if (localPlayerPokemon.contains(lowerPokemon)) {
                    side = "player";
                } else if (opponentPokemon.contains(lowerPokemon)) {
                    side = "opponent";
                }
            }

            LOGGER.debug("[BattleMessageSubscriber] Focus Energy detected side='{}' for pokemon='{}'",
                    side, pokemonName);

            // Use sided key when the side is known
            String statKey = (side != null) ? makeSidedKey(side, pokemonName) : pokemonName;

            // Focus Energy is stored as "Crit" with a capital C, apart from the lower-case stat
            // ids. It is set to +2 rather than added, so using it twice still reads +2.
            Map<String, Integer> stages = statStages.computeIfAbsent(statKey, k -> new java.util.concurrent.ConcurrentHashMap<>());

            // Focus Energy: +2 to crit stage
            stages.put("Crit", 2);

            LOGGER.debug("[BattleMessageSubscriber] Focus Energy APPLIED: {} (side: {}, key: {}) Crit = +2", pokemonName, side, statKey);

        } catch (Throwable e) {
            LOGGER.debug("[BattleMessageSubscriber] Error applying Focus Energy", e);
        }
    }

    // ==================== SAFE EXTRACTION HELPERS ====================

    /**
     * Extract Pokemon name from args, using translation key if available.
     */
    private static String safeExtractPokemonNameFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) {
                LOGGER.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: args null or idx out of bounds");
                return null;
            }
            Object o = args[idx];
            LOGGER.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: arg[{}] type={}, value={}",
                    idx, o == null ? "null" : o.getClass().getSimpleName(), o);

            if (o instanceof Component c) {
                LOGGER.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: Component getString='{}', contentsType={}",
                        c.getString(), c.getContents().getClass().getSimpleName());

                // For TranslatableContents, try to extract species from translation key
                if (c.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents tc) {
                    String key = tc.getKey();
                    LOGGER.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: TranslatableContents key='{}'", key);

                    // If it's a species translation key like "cobblemon.species.giratina.name", extract the species name
                    if (key != null && key.startsWith("cobblemon.species.")) {
                        // Extract species from key: "cobblemon.species.<speciesname>.name"
                        String[] parts = key.split("\\.");
                        if (parts.length >= 3) {
                            String speciesId = parts[2]; // "giratina" or "giratina_origin"
                            return speciesId;
                        }
                    }

                    // If wrapper keys like "cobblemon.battle.exchange.owned_pokemon", check nested args for species
                    if (key != null && (key.contains("owned_pokemon") || key.contains("enemy_pokemon") || key.contains("wild_pokemon"))) {
                        LOGGER.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: Found wrapper key '{}', checking nested args for species", key);
                        Object[] nestedArgs = tc.getArgs();
                        if (nestedArgs != null) {
                            for (int i = 0; i < nestedArgs.length; i++) {
                                Object nestedArg = nestedArgs[i];
                                if (nestedArg instanceof Component nestedComp &&
                                        nestedComp.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents nestedTc) {
                                    String nestedKey = nestedTc.getKey();
                                    if (nestedKey != null && nestedKey.startsWith("cobblemon.species.")) {
                                        String[] parts = nestedKey.split("\\.");
                                        if (parts.length >= 3) {
                                            String speciesId = parts[2];
                                            return speciesId;
                                        }
                                    }
                                }
                            }
                            LOGGER.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: No species key found in nested args");
                        }
                    }

                    // Fallback to localized string (for non-species translations)
                    LOGGER.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: No species key found, falling back to getString()");
                }
                // Components without a species key fall back to their localized text, which may
                // still carry an owner prefix. Callers strip it.
                String fallback = c.getString();
                LOGGER.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: FALLBACK to localized string: '{}'", fallback);
                return fallback;
            }
            // Non-components use toString(), and a null arg yields null.
            String result = o == null ? null : o.toString();
            LOGGER.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: Non-Component result: '{}'", result);
            return result;
        } catch (Throwable t) {
            LOGGER.error("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: Exception", t);
            return null;
        }
    }

    /**
     * Extract a move id from args, using the third segment of a translation key if available.
     */
    private static String safeExtractMoveIdFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object o = args[idx];
            if (o instanceof Component c && c.getContents() instanceof TranslatableContents tc) {
                String[] p = tc.getKey().split("\\.");
                // A key with fewer than three segments is returned whole rather than dropped.
                return p.length >= 3 ? p[2] : tc.getKey();
            }
            return o == null ? null : o.toString();
        } catch (Throwable ignored) {

            return null;
        }
    }

    private static String safeExtractStatIdFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object o = args[idx];
            if (o instanceof Component c && c.getContents() instanceof TranslatableContents tc) {
                String[] p = tc.getKey().split("\\.");
                return p.length >= 3 ? p[2] : tc.getKey();
            }
            return o == null ? null : o.toString();
        } catch (Throwable ignored) {

            return null;
        }
    }

    private static String safeExtractTypeIdFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object o = args[idx];
            if (o instanceof Component c && c.getContents() instanceof TranslatableContents tc) {
                String[] p = tc.getKey().split("\\.");
                return p.length >= 3 ? p[2] : tc.getKey();
            }
            return o == null ? null : o.toString();
        } catch (Throwable ignored) {

            return null;
        }
    }

    // ==================== MOVE TYPE DETECTION ====================

    /**
     * Gets the elemental type of a move by looking it up in Cobblemon's move registry.
     * Returns the type name or null if not found.
     */
    private static String getMoveTypeFromId(String moveId) {
        try {
            // The Moves registry is reached by reflection. A lookup that fails for any reason
            // returns null, and the move is then not registered with the colorizer.
            if (moveId == null || moveId.isBlank()) return null;

            // Get the Moves API instance
            Class<?> movesClass = Class.forName("com.cobblemon.mod.common.api.moves.Moves");
            Object movesInstance = movesClass.getField("INSTANCE").get(null);

            // Get move by name
            java.lang.reflect.Method getByNameMethod = movesInstance.getClass().getMethod("getByName", String.class);
            Object move = getByNameMethod.invoke(movesInstance, moveId);

            if (move == null) return null;

            // Try getElementalType() method first
            Object elementalType = null;
            // Accessor names are tried in turn: getElementalType, then getType, then a public
            // "type" field.
            try {
                java.lang.reflect.Method getElementalTypeMethod = move.getClass().getMethod("getElementalType");
                elementalType = getElementalTypeMethod.invoke(move);
            } catch (NoSuchMethodException e1) {
                // Try getType() method
                try {
                    java.lang.reflect.Method getTypeMethod = move.getClass().getMethod("getType");
                    elementalType = getTypeMethod.invoke(move);
                } catch (NoSuchMethodException e2) {
                    // Try field access
                    try {
                        java.lang.reflect.Field typeField = move.getClass().getField("type");
                        elementalType = typeField.get(move);
                    } catch (NoSuchFieldException e3) {
                        // Field doesn't exist either
                    }
                }
            }

            if (elementalType == null) return null;

            // Get type name from the ElementalType object
            java.lang.reflect.Method getNameMethod = elementalType.getClass().getMethod("getName");
            // The result of the type's getName is what the colorizer receives as the move's type.
            return (String) getNameMethod.invoke(elementalType);
        } catch (Throwable e) {
            LOGGER.debug("[BattleMessageSubscriber] Could not get move type for '{}': {}", moveId, e.getMessage());
            return null;
        }
    }

    private static void tryApplyVolatileStatusFromArgs(String effectId, Object[] args) {
        // args[0] must exist. The start case only calls this with at least one arg.
        try {
            String pokemonFull = safeExtractPlainText(args[0]);
            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (pokemonName == null || pokemonName.isBlank())
                return;
            pokemonName = stripOwnerPrefix(pokemonName);
            String lowerName = pokemonName.toLowerCase();
            // The side comes from the owner text first. Failing that, text containing the local
            // player's name anywhere, or a name on the player roster, means player, and everything
            // else means opponent.
            String side = pokemonFull != null ? ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT)) : null;
            if (side == null && pokemonFull != null) {
                boolean hasOwnerPrefix = false;
                if (localPlayerName != null && !localPlayerName.isBlank()) {
                    String fullLower = pokemonFull.toLowerCase(Locale.ROOT);
                    String nameLower = localPlayerName.toLowerCase(Locale.ROOT);
                    hasOwnerPrefix = fullLower.contains(nameLower);
                }
                if (hasOwnerPrefix) {
                    side = "player";
                } else if (localPlayerPokemon.contains(lowerName)) {
                    side = "player";
                } else {
                    side = "opponent";
                }
            }
            String storageKey = side != null ? makeSidedKey(side, lowerName) : lowerName;
            LOGGER.debug("[BattleMessageSubscriber] Processing effect '{}' for pokemon '{}' (key: {}, side: {})", effectId.toLowerCase(), pokemonName, storageKey, side);

            switch (effectId.toLowerCase()) {
                case "leechseed":
                    leechSeeded.put(storageKey, true);
                    break;

                case "ingrain":
                    ingrained.put(storageKey, true);
                    break;

                case "aquaring":
                    aquaRing.put(storageKey, true);
                    break;

                case "substitute":
                    hasSubstitute.put(storageKey, true);
                    LOGGER.debug("[BattleMessageSubscriber] {} created a Substitute! [key: {}, side: {}]", pokemonName, storageKey, side);
                    break;

                case "embargo":
                    // Embargo, Heal Block and Magnet Rise start at 5 turns and Telekinesis at 3.
                    // The turn handler counts them down and removes them at 0.
                    embargo.put(storageKey, 5);
                    LOGGER.debug("[BattleMessageSubscriber] {} is under Embargo! (5 turns) [key: {}]", pokemonName, storageKey);
                    break;

                case "healblock":
                    healBlock.put(storageKey, 5);
                    LOGGER.debug("[BattleMessageSubscriber] {} is under Heal Block! (5 turns) [key: {}]", pokemonName, storageKey);
                    break;

                case "magnetrise":
                    magnetRise.put(storageKey, 5);
                    LOGGER.debug("[BattleMessageSubscriber] {} used Magnet Rise! (5 turns) [key: {}]", pokemonName, storageKey);
                    break;

                case "telekinesis":
                    telekinesis.put(storageKey, 3);
                    LOGGER.debug("[BattleMessageSubscriber] {} is under Telekinesis! (3 turns) [key: {}]", pokemonName, storageKey);
                    break;

                case "smackdown":
                    smackDownGrounded.put(storageKey, true);
                    // Both the sided and the bare-name entries are cleared, because Magnet Rise
                    // and Telekinesis may be stored under either.
                    magnetRise.remove(storageKey);
                    telekinesis.remove(storageKey);
                    magnetRise.remove(lowerName);
                    telekinesis.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} was hit by Smack Down! Now grounded. [key: {}]", pokemonName, storageKey);
                    break;

                case "typechange":
                    if (args.length >= 2) {
                        String typeId = safeExtractTypeIdFromArgs(args, 1);
                        if (typeId == null || typeId.isBlank())
                            typeId = safeExtractPlainText(args[1]);
                        if (typeId == null || typeId.isBlank())
                            break;
                        // "???" marks a Pokemon that lost its type, which follows Burn Up or
                        // Double Shock.
                        if (typeId.contains("???")) {
                            String effectiveSide = side;
                            // The side remembered from the used_move key wins over the side worked
                            // out here. It is then removed, so it applies to one typechange only.
                            String trackedSide = lastBurnUpDoubleShockSide.get(lowerName);
                            if (trackedSide != null) {
                                effectiveSide = trackedSide;
                                LOGGER.debug("[BattleMessageSubscriber] Using tracked side '{}' for {} Burn Up/Double Shock (was: {})",
                                    trackedSide, lowerName, side);
                                lastBurnUpDoubleShockSide.remove(lowerName);
                            }
                            // The flag goes to doubleShocked only if that key is already there;
                            // otherwise the change counts as Burn Up.
                            String effectiveKey = makeSidedKey(effectiveSide, lowerName);
                            (doubleShocked.containsKey(effectiveKey) ? doubleShocked : burnedUp).put(effectiveKey, true);
                            // For a dual type such as "???/Flying", the part that is not "???" is
                            // kept as the remaining type, with its first letter raised and the
                            // rest lowered, so "flying" becomes "Flying".
                            if (typeId.contains("/")) {
                                String[] typeParts = typeId.split("/");
                                for (String part : typeParts) {
                                    if (!"???".equals(part.trim()) && !part.trim().isEmpty()) {
                                        String remainingType = part.trim();
                                        remainingType = remainingType.substring(0, 1).toUpperCase() + remainingType.substring(1).toLowerCase();
                                        transformedTypes.put(effectiveKey, remainingType);
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        // typeId is non-blank here, so taking its first character is always valid,
                        // and "WATER" becomes "Water".
                        String normalizedType = typeId.substring(0, 1).toUpperCase() + typeId.substring(1).toLowerCase();
                        transformedTypes.put(storageKey, normalizedType);
                        LOGGER.debug("[BattleMessageSubscriber] {} transformed into {} type! [from typechange args] (key: {}, side: {})", pokemonName, normalizedType, storageKey, side);
                        // A change to exactly Water is also recorded as Soak.
                        if ("water".equalsIgnoreCase(typeId)) {
                            soaked.put(storageKey, true);
                            LOGGER.debug("[BattleMessageSubscriber] {} was soaked! [from args] (key: {})", pokemonName, storageKey);
                        }
                    }
                    break;

                case "typeadd":
                    if (args.length >= 2) {
                        String typeId = safeExtractTypeIdFromArgs(args, 1);
                        if (typeId == null || typeId.isBlank())
                            break;
                        String normalizedType = typeId.substring(0, 1).toUpperCase() + typeId.substring(1).toLowerCase();
                        addedTypes.put(storageKey, normalizedType);
                        LOGGER.debug("[BattleMessageSubscriber] {} had {} type added! [from typeadd args] (key: {})", pokemonName, normalizedType, storageKey);
                    }
                    break;

                case "confusion":
                    confused.put(storageKey, true);
                    LOGGER.debug("[BattleMessageSubscriber] {} is now confused! [key: {}]", pokemonName, storageKey);
                    break;

                case "foresight":
                case "miracleeye":
                    identified.put(storageKey, true);
                    LOGGER.debug("[BattleMessageSubscriber] {} was identified! [key: {}]", pokemonName, storageKey);
                    break;

                case "burnup":
                    burnedUp.put(storageKey, true);
                    LOGGER.debug("[BattleMessageSubscriber] {} used Burn Up and lost Fire type! [key: {}]", pokemonName, storageKey);
                    break;

                case "doubleshock":
                    doubleShocked.put(storageKey, true);
                    LOGGER.debug("[BattleMessageSubscriber] {} used Double Shock and lost Electric type! [key: {}]", pokemonName, storageKey);
                    break;
            }
        } catch (Throwable e) {
            LOGGER.debug("[BattleMessageSubscriber] Error applying volatile status from args", e);
        }
    }

    private static void tryRemoveVolatileStatusFromArgs(String effectId, Object[] args) {
        try {
            String pokemonFull = safeExtractPlainText(args[0]);
            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (pokemonName == null || pokemonName.isBlank())
                return;
            pokemonName = stripOwnerPrefix(pokemonName);
            String lowerName = pokemonName.toLowerCase();
            String side = pokemonFull != null ? ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT)) : null;
            // Removal uses a simpler side rule than the apply path: any "'s " means player, and
            // none means opponent.
            if (side == null && pokemonFull != null) {
                if (pokemonFull.contains("'s ")) {
                    side = "player";
                } else {
                    side = "opponent";
                }
            }
            String storageKey = side != null ? makeSidedKey(side, lowerName) : lowerName;
            switch (effectId.toLowerCase()) {
                case "leechseed":
                    // Both sided and bare-name entries are removed, so an effect stored by either
                    // path is cleared.
                    leechSeeded.remove(storageKey);
                    leechSeeded.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} leech seed removed [key: {}]", pokemonName, storageKey);
                    break;
                case "ingrain":
                    ingrained.remove(storageKey);
                    ingrained.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} ingrain ended [key: {}]", pokemonName, storageKey);
                    break;
                case "aquaring":
                    aquaRing.remove(storageKey);
                    aquaRing.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} Aqua Ring ended [key: {}]", pokemonName, storageKey);
                    break;
                case "substitute":
                    hasSubstitute.remove(storageKey);
                    hasSubstitute.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} Substitute faded! [key: {}]", pokemonName, storageKey);
                    break;
                case "embargo":
                    embargo.remove(storageKey);
                    embargo.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} Embargo ended [key: {}]", pokemonName, storageKey);
                    break;
                case "healblock":
                    healBlock.remove(storageKey);
                    healBlock.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} Heal Block ended [key: {}]", pokemonName, storageKey);
                    break;
                case "magnetrise":
                    magnetRise.remove(storageKey);
                    magnetRise.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} Magnet Rise ended [key: {}]", pokemonName, storageKey);
                    break;
                case "telekinesis":
                    telekinesis.remove(storageKey);
                    telekinesis.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} Telekinesis ended [key: {}]", pokemonName, storageKey);
                    break;
                case "smackdown":
                    smackDownGrounded.remove(storageKey);
                    smackDownGrounded.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} is no longer grounded [key: {}]", pokemonName, storageKey);
                    break;
                case "typechange":
                    transformedTypes.remove(storageKey);
                    transformedTypes.remove(lowerName);
                    soaked.remove(storageKey);
                    soaked.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} type change ended [key: {}]", pokemonName, storageKey);
                    break;
                case "typeadd":
                    addedTypes.remove(storageKey);
                    addedTypes.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} added type removed [key: {}]", pokemonName, storageKey);
                    break;
                case "confusion":
                    confused.remove(storageKey);
                    confused.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} is no longer confused [key: {}]", pokemonName, storageKey);
                    break;
                case "foresight":
                case "miracleeye":
                    identified.remove(storageKey);
                    identified.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} is no longer identified [from args]", pokemonName);
                    break;
            }
        } catch (Throwable e) {
            LOGGER.debug("[BattleMessageSubscriber] Error removing volatile status from args", e);
        }
    }

    private static void decrementHazardTurnsIfAny() {
        // No-op placeholder
    }
    private static void decrementWeatherTurnsIfActive() {
        try {
            if (currentWeather == null || currentWeather.isEmpty())
                return;
            // Negative turns mark primal weather, set to -1 by setWeatherFromId, and it never
            // counts down.
            if (weatherTurns < 0)
                return;
            // The first turn key after a weather change is skipped. A 5-turn weather therefore
            // still reads 5 after that key, then 4, 3, 2, 1, and reaches 0 on the sixth turn key.
            if (weatherJustSet) {
                weatherJustSet = false;
                LOGGER.debug("[BattleMessageSubscriber] Skipping weather decrement - just set this turn");
                return;
            }
            // Reaching 0 does not clear currentWeather. The weather stays reported until its end
            // key arrives, and an upkeep key seen at 0 triggers the extension in the weather case.
            if (weatherTurns > 0) {
                weatherTurns--;
            }
        } catch (Throwable t) {
        }
    }

    private static void decrementTerrainTurnsIfActive() {
        try {
            if (currentTerrain == null || currentTerrain.isEmpty())
                return;
            // A turn key whose number equals the start turn is ignored. Terrain set on turn 3 with
            // 5 turns is counted 4, 3, 2, 1, 0 by the keys for turns 4 to 8, and the 0 clears it.
            if (terrainStartTurn == currentTurnNumber)
                return;
            if (terrainTurns > 0)
                terrainTurns--;
            // Unlike weather, terrain clears itself when its count reaches 0 instead of waiting
            // for its end key.
            if (terrainTurns <= 0) {
                currentTerrain = "";
                terrainTurns = 0;
                terrainStartTurn = 0;
            }
        } catch (Throwable ignored) {
        }
    }

    private static void decrementRoomTurnsIfActive() {
        try {
            if (trickRoomTurns > 0)
                trickRoomTurns--;
            // Negative counts are set back to 0.
            if (trickRoomTurns < 0)
                trickRoomTurns = 0;
            if (wonderRoomTurns > 0)
                wonderRoomTurns--;
            if (wonderRoomTurns < 0)
                wonderRoomTurns = 0;
            if (magicRoomTurns > 0)
                magicRoomTurns--;
            if (magicRoomTurns < 0)
                magicRoomTurns = 0;
        } catch (Throwable ignored) {
        }
    }

    private static void processCompleteMessage(String text) {
        try {
            String combinedText = text;
            // A line that named a Pokemon within the last 500 ms is prefixed to this one for
            // ownership tracking, so a continuation line is still linked to that Pokemon.
            if (pendingStatMessage != null && (System.currentTimeMillis() - lastMessageTime) < 500) {
                combinedText = pendingStatMessage + " " + text;
                LOGGER.debug("[BattleMessageSubscriber] Combined with pending: '{}'", combinedText);
            }

            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                // Only lines with a recognizable name refresh the cached name that continuation
                // parsers fall back on.
                lastPokemonName = pokemonName;
                pendingStatMessage = text;
                lastMessageTime = System.currentTimeMillis();
            }

            trackPokemonOwnership(combinedText);

        } catch (Exception e) {
            LOGGER.debug("[BattleMessageSubscriber] Processing error: {}", e.getMessage(), e);
        }
    }

    private static void trackPokemonOwnership(String text) {
        // Nothing is tracked until the local player's name is known.
        if (localPlayerName == null)
            return;
        if (!legacyStringParsingEnabled)
            return;

        String lower = text.toLowerCase();
        // The branches are exclusive and tried in this order, so a line naming the player's own
        // Pokemon never reaches the opponent checks.
        if (text.contains(localPlayerName + "'s ")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                localPlayerPokemon.add(pokemonName.toLowerCase());
                opponentPokemon.remove(pokemonName.toLowerCase());
                LOGGER.debug("[BattleMessageSubscriber] Tracked local player Pokemon: {}", pokemonName);
            }
        }

        else if (lower.startsWith("go! ") || lower.contains("go! ")) {
            int goIdx = lower.indexOf("go! ");
            if (goIdx >= 0) {
                // The name is the text between "go! " and the next "!", so "Go! Sharpedo!" gives
                // "Sharpedo".
                String afterGo = text.substring(goIdx + 4);
                int endIdx = afterGo.indexOf('!');
                if (endIdx > 0) {
                    String pokemonName = afterGo.substring(0, endIdx).trim();
                    localPlayerPokemon.add(pokemonName.toLowerCase());
                    opponentPokemon.remove(pokemonName.toLowerCase());
                    LOGGER.debug("[BattleMessageSubscriber] Tracked local player Pokemon (Go!): {}", pokemonName);
                }
            }
        }

        else if (lower.contains("opposing ") || lower.contains("the foe's ")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null && !localPlayerPokemon.contains(pokemonName.toLowerCase())) {
                opponentPokemon.add(pokemonName.toLowerCase());
                BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                LOGGER.debug("[BattleMessageSubscriber] Tracked opponent Pokemon: {}", pokemonName);
            }
        }

        else if (pendingSendOutTrainer != null && lower.startsWith("out ")) {
            // This handles a send-out split into "<trainer> sent" and "out <Pokemon>!". The
            // pending trainer is cleared whether or not a name is found.
            String afterOut = text.substring(4);
            int endIdx = afterOut.indexOf('!');
            if (endIdx > 0) {
                String pokemonName = afterOut.substring(0, endIdx).trim();

                // A nickname line like "Shark (Sharpedo)" keeps the species in parentheses.
                if (pokemonName.contains("(") && pokemonName.contains(")")) {
                    int parenStart = pokemonName.indexOf('(');
                    int parenEnd = pokemonName.indexOf(')');
                    if (parenEnd > parenStart) {
                        pokemonName = pokemonName.substring(parenStart + 1, parenEnd).trim();
                    }
                }
                if (!pokemonName.isEmpty() && !localPlayerPokemon.contains(pokemonName.toLowerCase())) {
                    opponentPokemon.add(pokemonName.toLowerCase());
                    BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                    LOGGER.debug("[BattleMessageSubscriber] Tracked opponent Pokemon (sent out by '{}') [from continuation]: {}", pendingSendOutTrainer, pokemonName);
                }
            }
            pendingSendOutTrainer = null;
        }

        else if (lower.contains(" sent out ") || lower.endsWith(" sent")) {
            if (lower.contains(" sent out ")) {
                int sentOutIdx = lower.indexOf(" sent out ");
                if (sentOutIdx > 0) {
                    String possibleOpponent = text.substring(0, sentOutIdx).trim();
                    if (!possibleOpponent.equals(localPlayerName)) {
                        // 10 is the length of " sent out ".
                        String afterSentOut = text.substring(sentOutIdx + 10);
                        int endIdx = afterSentOut.indexOf('!');
                        if (endIdx > 0) {
                            String pokemonName = afterSentOut.substring(0, endIdx).trim();
                            if (pokemonName.contains("(") && pokemonName.contains(")")) {
                                int parenStart = pokemonName.indexOf('(');
                                int parenEnd = pokemonName.indexOf(')');
                                if (parenEnd > parenStart) {
                                    pokemonName = pokemonName.substring(parenStart + 1, parenEnd).trim();
                                }
                            }
                            if (!pokemonName.isEmpty() && !localPlayerPokemon.contains(pokemonName.toLowerCase())) {
                                opponentPokemon.add(pokemonName.toLowerCase());
                                BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                                LOGGER.debug("[BattleMessageSubscriber] Tracked opponent Pokemon (sent out by '{}'): {}", possibleOpponent, pokemonName);
                            }
                        }
                    }
                }
            } else if (lower.endsWith(" sent")) {

                int sentIdx = lower.lastIndexOf(" sent");
                if (sentIdx > 0) {
                    String possibleOpponent = text.substring(0, sentIdx).trim();
                    // A line ending in " sent" from another trainer waits for the "out ..." line
                    // that completes it.
                    if (!possibleOpponent.equals(localPlayerName)) {
                        pendingSendOutTrainer = possibleOpponent;
                        LOGGER.debug("[BattleMessageSubscriber] Pending send-out for trainer: {}", possibleOpponent);
                    }
                }
            }
        }

        else if (text.contains("'s ")) {
            int apostropheIdx = text.indexOf("'s ");
            if (apostropheIdx > 0) {
                String possiblePlayer = text.substring(0, apostropheIdx);
                // Any other line owned by someone other than the local player adds that Pokemon to
                // the opponent roster, unless the player already has it.
                if (!possiblePlayer.equals(localPlayerName)) {
                    String pokemonName = extractPokemonName(text);
                    if (pokemonName != null && !localPlayerPokemon.contains(pokemonName.toLowerCase())) {
                        opponentPokemon.add(pokemonName.toLowerCase());
                        BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                        LOGGER.debug("[BattleMessageSubscriber] Tracked opponent Pokemon (other player): {}", pokemonName);
                    }
                }
            }
        }
    }

    /**
     * Determines which side a Pokémon is on using tracked battle participants.
     *
     * Uses the localPlayerPokemon and opponentPokemon sets first, then falls back
     * to side indicators in the message text.
     *
     * @param pokemonName The Pokémon name to check
     * @param messageText Fallback text to check for side indicators
     * @return "player" or "opponent"
     */
    private static String determineSide(String pokemonName, String messageText) {
        String result = null;
        String reason = "unknown";

        // HIGHEST PRIORITY: Check tracked participant sets
        if (pokemonName != null) {
            String lowerName = pokemonName.toLowerCase();

            // Roster membership wins over any wording in the text.
            if (localPlayerPokemon.contains(lowerName)) {
                result = "player";
                reason = "tracked in localPlayerPokemon";
                LOGGER.debug("[SIDE_DETECT] {} -> {} ({})", pokemonName, result, reason);
                return result;
            }

            if (opponentPokemon.contains(lowerName)) {
                result = "opponent";
                reason = "tracked in opponentPokemon";
                LOGGER.debug("[SIDE_DETECT] {} -> {} ({})", pokemonName, result, reason);
                return result;
            }
        }

        // FALLBACK: Check for opponent side indicators
        String lower = messageText.toLowerCase();
        // messageText must not be null here; only pokemonName may be.
        if (lower.contains("opposing ") || lower.contains("the foe's ") || lower.contains("enemy ")) {
            result = "opponent";
            reason = "text contains 'opposing'/'foe'/'enemy'";
            LOGGER.debug("[SIDE_DETECT] {} -> {} ({}) [text: {}]", pokemonName, result, reason, messageText);
            return result;
        }

        // Check trainer names against local player
        if (localPlayerName != null && messageText.contains(localPlayerName + "'s ")) {
            result = "player";
            reason = "text contains localPlayerName '" + localPlayerName + "'s'";
            LOGGER.debug("[SIDE_DETECT] {} -> {} ({}) [text: {}]", pokemonName, result, reason, messageText);
            return result;
        }

        // DEFAULT: Assume player's side
        result = "player";
        reason = "DEFAULT FALLBACK";
        LOGGER.warn("[SIDE_DETECT] {} -> {} ({}) [text: {}] [localPlayerPokemon: {}, opponentPokemon: {}]",
                pokemonName, result, reason, messageText, localPlayerPokemon, opponentPokemon);
        return result;
    }

    /**
     * Determines which side the user of a move belongs to from move message text.
     *
     * Extracts the trainer name from possessive form (e.g., "Trainer_Name's Bisharp")
     * and checks against local player name.
     *
     * @param text Message text containing "TrainerName's Pokemon"
     * @return "player" if local player's move, "opponent" otherwise
     */
    private static String determineUserSideFromMessage(String text) {
        if (localPlayerName == null) {
            // Can't determine without player name, use fallback
            return determineSide(extractPokemonName(text), text);
        }

        // Check for possessive pattern: "PlayerName's Pokemon"
        if (text.contains(localPlayerName + "'s ")) {
            return "player";
        }

        // Also check with leading/trailing underscores stripped
        String cleanLocal = localPlayerName.replaceAll("^_+", "").replaceAll("_+$", "");
        // A player named "_Trainer_" is also matched by "Trainer's " in the text.
        if (!cleanLocal.equals(localPlayerName) && text.contains(cleanLocal + "'s ")) {
            return "player";
        }

        // Extract what's before the possessive to see if it's a different trainer
        int apostropheIdx = text.indexOf("'s ");
        if (apostropheIdx > 0) {
            String possibleOwner = text.substring(0, apostropheIdx);
            // Take just the last word before 's
            int lastSpace = possibleOwner.lastIndexOf(' ');
            // Only the word just before "'s " is taken as the owner, so "The opposing Rival's"
            // yields "Rival".
            if (lastSpace >= 0) {
                possibleOwner = possibleOwner.substring(lastSpace + 1);
            }
            // If it looks like a different trainer name, it's the opponent
            if (!possibleOwner.equals(localPlayerName) && !possibleOwner.equals(cleanLocal)) {
                return "opponent";
            }
        }

        // Without clear user info, default to opponent
        return "opponent";
    }

    /**
     * Determines which side is AFFECTED by a field effect based on message text.
     *
     * - If explicit side is mentioned (e.g., "your team", "opposing team"), use that
     * - For "used X" messages, the effect applies to the side opposite the user
     * - Otherwise, the side of the Pokemon named in the message
     *
     * @param text The game message text containing the effect
     * @return "player" if affecting player's team, "opponent" if affecting opponent's team
     */
    private static String determineTargetSide(String text) {
        String lower = text.toLowerCase();

        // Check for explicit side indicators first
        if (lower.contains("your team") || lower.contains("your side")) {
            // Explicit team wording overrides the guess based on the named Pokemon.
            return "player";
        }
        if (lower.contains("opposing team") || lower.contains("foe's side") || lower.contains("the opposing")) {
            return "opponent";
        }

        // Try to extract the Pokemon name and determine its side
        String pokemonName = extractPokemonName(text);
        String userSide = determineSide(pokemonName, text);

        // For "used X" messages, the effect lands on the side opposite the user
        if (lower.contains("used ")) {
            // A "used" line names the user, and the effect lands on the other side.
            return userSide.equals("player") ? "opponent" : "player";
        }

        // For other messages, return the named Pokemon's side (fallback)
        return determineSide(pokemonName, text);
    }

    // Collects the text of a formatted char sequence by passing a proxy sink to its accept method
    private static String extractTextFromFormattedCharSequence(Object formattedCharSeq) {
        try {
            StringBuilder sb = new StringBuilder();

            Method acceptMethod = null;
            Class<?> sinkType = null;

            // This finds the first one-argument "accept" on the object's interfaces. Its parameter
            // type is the sink that the proxy below implements.
            for (Class<?> iface : formattedCharSeq.getClass().getInterfaces()) {
                for (Method m : iface.getMethods()) {
                    if (m.getName().equals("accept") && m.getParameterCount() == 1) {
                        acceptMethod = m;
                        sinkType = m.getParameterTypes()[0];
                        break;
                    }
                }
                if (acceptMethod != null)
                    break;
            }

            if (acceptMethod == null || sinkType == null) {
                return null;
            }

            Object sinkProxy = Proxy.newProxyInstance(
                    sinkType.getClassLoader(),
                    new Class<?>[] { sinkType },
                    (proxy, method, args) -> {
                        if (method.getName().equals("accept")) {
                            // The sink is called once per character, with the code point as its
                            // third argument. appendCodePoint keeps characters outside the Basic
                            // Multilingual Plane intact.
                            if (args != null && args.length >= 3) {
                                int codePoint = ((Number) args[2]).intValue();
                                sb.appendCodePoint(codePoint);
                            }
                            // Returning true lets the sequence keep feeding characters.
                            return true;
                        }
                        return null;
                    });

            acceptMethod.invoke(formattedCharSeq, sinkProxy);
            return sb.toString();

        } catch (Exception e) {
            return null;
        }
    }

    private static void decrementScreenTurns(String side) {

        Map<String, Integer> sideScreens = screens.get(side);
        if (sideScreens != null) {

            List<String> toExtend = new ArrayList<>();

            for (Map.Entry<String, Integer> entry : sideScreens.entrySet()) {
                int currentTurns = entry.getValue();
                // Counts already at 0 are left alone, so an expired screen never goes negative
                // through this method.
                if (currentTurns > 0) {
                    int newTurns = currentTurns - 1;
                    entry.setValue(newTurns);

                    if (newTurns == 0 && !hasLightClay) {

                        toExtend.add(entry.getKey());
                    }
                }
            }

            // Only negative counts are pruned here. Screens that reach 0 stay listed at 0 until
            // their sideend key removes them, and that is the state
            // detectLightClayAndExtendScreens looks for.
            sideScreens.entrySet().removeIf(e -> e.getValue() < 0);
        }
    }

    private static void detectLightClayAndExtendScreens() {
        for (String side : new String[] { "player", "opponent" }) {
            Map<String, Integer> sideScreens = screens.get(side);
            if (sideScreens != null) {
                for (Map.Entry<String, Integer> entry : sideScreens.entrySet()) {
                    // A screen still listed at 0 has outlasted its 5 turns, so Light Clay is
                    // assumed. The first such screen gets 3 more turns, and hasLightClay blocks
                    // any further extension.
                    if (entry.getValue() == 0 && !hasLightClay) {

                        hasLightClay = true;
                        entry.setValue(3);
                        LOGGER.debug(
                                "[BattleMessageSubscriber] Screen continued past 5 turns - Light Clay detected! Adding 3 more turns for {}",
                                entry.getKey());
                    }
                }
            }
        }
    }

    private static void decrementTailwindTurns(String side) {
        if (tailwind.containsKey(side)) {
            int current = tailwind.get(side);
            // Tailwind starts at 4 and is removed when a decrement finds 1 or less. The sequence
            // is 4, 3, 2, 1, then gone on the fourth turn key after it was set.
            if (current > 1) {
                tailwind.put(side, current - 1);
            } else {
                tailwind.remove(side);
            }
        }
    }

    // Getters
    public static int getWaterSportTurns() { return waterSportTurns; }

    private static void decrementWaterSportTurns() {
        if (waterSportTurns > 0) waterSportTurns--;
    }

    public static int getMudSportTurns() { return mudSportTurns; }

    private static void decrementMudSportTurns() {
        if (mudSportTurns > 0) mudSportTurns--;
    }

    public static int getMagnetRiseTurns(String pokemonName) {
        if (pokemonName == null)
            return 0;
        // Only the bare lowercased name is checked. The sided overload also reads entries stored
        // under sided keys.
        return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0);
    }

    public static int getMagnetRiseTurns(String side, String pokemonName) {
        if (pokemonName == null)
            return 0;
        // A sided entry with turns left wins; otherwise the bare name is tried.
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            int turns = magnetRise.getOrDefault(sidedKey, 0);
            if (turns > 0)
                return turns;
        }
        return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0);
    }

    public static boolean hasUngroundedEffect(String pokemonName) {
        if (pokemonName == null)
            return false;
        String lower = pokemonName.toLowerCase();
        return magnetRise.getOrDefault(lower, 0) > 0 ||
                telekinesis.getOrDefault(lower, 0) > 0;
    }

    public static boolean hasUngroundedEffect(String side, String pokemonName) {
        if (pokemonName == null)
            return false;
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            if (magnetRise.getOrDefault(sidedKey, 0) > 0)
                return true;
            if (telekinesis.getOrDefault(sidedKey, 0) > 0)
                return true;
        }

        String lower = pokemonName.toLowerCase();
        return magnetRise.getOrDefault(lower, 0) > 0 ||
                telekinesis.getOrDefault(lower, 0) > 0;
    }

    public static int getUngroundedTurns(String pokemonName) {
        if (pokemonName == null)
            return 0;
        String lower = pokemonName.toLowerCase();

        // The longer of the two effects decides how long the Pokemon stays airborne.
        int magnetTurns = magnetRise.getOrDefault(lower, 0);
        int teleTurns = telekinesis.getOrDefault(lower, 0);
        return Math.max(magnetTurns, teleTurns);
    }

    public static boolean isMagnetRiseActive(String pokemonName) {
        if (pokemonName == null)
            return false;
        return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
    }

    public static boolean isMagnetRiseActive(String side, String pokemonName) {
        if (pokemonName == null)
            return false;
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            if (magnetRise.getOrDefault(sidedKey, 0) > 0)
                return true;
        }
        return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
    }

    public static boolean isTelekinesisActive(String pokemonName) {
        if (pokemonName == null)
            return false;
        return telekinesis.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
    }

    public static boolean isTelekinesisActive(String side, String pokemonName) {
        if (pokemonName == null)
            return false;
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            if (telekinesis.getOrDefault(sidedKey, 0) > 0)
                return true;
        }
        return telekinesis.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
    }

    public static int getTelekinesisTurns(String side, String pokemonName) {
        if (pokemonName == null)
            return 0;
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            int turns = telekinesis.getOrDefault(sidedKey, 0);
            if (turns > 0)
                return turns;
        }
        return telekinesis.getOrDefault(pokemonName.toLowerCase(), 0);
    }

    private static void decrementMagnetRiseTurns() {
        // Counts drop by one and entries reaching 0 are removed, so a value of 5 disappears on the
        // fifth turn key. The getters read a missing entry as 0.
        magnetRise.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        magnetRise.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    private static void decrementTelekinesisTurns() {
        telekinesis.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        telekinesis.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    public static boolean isGrounded(String pokemonName) {
        if (pokemonName == null)
            return false;
        String lower = pokemonName.toLowerCase();

        // Gravity grounds every Pokemon. Ingrain and Smack Down are checked only under the bare
        // lowercased name.
        return gravityTurns > 0 ||
                ingrained.getOrDefault(lower, false) ||
                smackDownGrounded.getOrDefault(lower, false);
    }

    public static int getGravityTurns() {
        return gravityTurns;
    }

    public static int getCurrentTurn() {
        return currentTurnNumber;
    }

    public static boolean isSmackDownGrounded(String pokemonName) {
        if (pokemonName == null)
            return false;
        return smackDownGrounded.getOrDefault(pokemonName.toLowerCase(), false);
    }

    public static boolean isSmackDownGrounded(String side, String pokemonName) {
        if (pokemonName == null)
            return false;
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Boolean val = smackDownGrounded.get(sidedKey);
            if (val != null)
                return val;
        }
        return smackDownGrounded.getOrDefault(pokemonName.toLowerCase(), false);
    }

    public static int getUngroundedTurns(String side, String pokemonName) {
        if (pokemonName == null)
            return 0;
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            int magnetTurns = magnetRise.getOrDefault(sidedKey, 0);
            int teleTurns = telekinesis.getOrDefault(sidedKey, 0);
            if (magnetTurns > 0 || teleTurns > 0) {
                return Math.max(magnetTurns, teleTurns);
            }
        }
        String lower = pokemonName.toLowerCase();
        int magnetTurns = magnetRise.getOrDefault(lower, 0);
        int teleTurns = telekinesis.getOrDefault(lower, 0);
        return Math.max(magnetTurns, teleTurns);
    }

    private static void decrementGravityTurns() {
        if (gravityTurns > 0) {
            gravityTurns--;
            if (gravityTurns == 0) {
                LOGGER.debug("[BattleMessageSubscriber] Gravity wore off!");
            }
        }
    }

    private static void decrementEmbargoTurns() {
        embargo.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        embargo.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    private static void decrementHealBlockTurns() {
        healBlock.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        healBlock.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    private static void setScreen(String side, String screen, int turns) {
        screens.computeIfAbsent(side, k -> new ConcurrentHashMap<>()).put(screen, turns);
    }

    private static void removeScreen(String side, String screen) {
        Map<String, Integer> sideScreens = screens.get(side);
        if (sideScreens != null) {
            sideScreens.remove(screen);
        }
    }

    private static void parseHazards(String text) {
        String lower = text.toLowerCase();
        // This is computed once. The Stealth Rock and Sticky Web set branches and the Spikes and
        // Sticky Web removals use it.
        String targetSide = determineTargetSide(text);

        if (lower.contains("stealth rock")) {
            if (lower.contains("disappeared") || lower.contains("blown away") || lower.contains("spun away")) {

                // Removal goes to the side of the named Pokemon, not to the target side computed
                // above.
                String removalSide = determineSide(extractPokemonName(text), text);
                removeHazard(removalSide, "Stealth Rock");
                LOGGER.debug("[BattleMessageSubscriber] {} Stealth Rock removed", removalSide);
            } else if (lower.contains("used stealth rock")) {

                // For "used" lines, targetSide already points away from the user, so the rocks
                // land on the user's opponents.
                setHazard(targetSide, "Stealth Rock", 1);
                LOGGER.debug("[BattleMessageSubscriber] {} Stealth Rock set (used by {})", targetSide,
                        targetSide.equals("player") ? "opponent" : "player");
            } else if (lower.contains("pointed stones float") || lower.contains("rocks float")) {

                String scatteredSide;
                if (lower.contains("your team") || lower.contains("your side")) {
                    scatteredSide = "player";
                } else if (lower.contains("opposing team") || lower.contains("foe's side")
                        || lower.contains("the opposing")) {
                    scatteredSide = "opponent";
                } else {
                    scatteredSide = targetSide;
                }
                setHazard(scatteredSide, "Stealth Rock", 1);
                LOGGER.debug("[BattleMessageSubscriber] {} Stealth Rock set (float message)", scatteredSide);
            }
        }

        // Toxic Spikes is resolved first, and this flag stops the plain Spikes branch from
        // matching the same text.
        boolean isToxicSpikes = lower.contains("toxic spikes") || lower.contains("poison spikes");
        if (isToxicSpikes) {
            if (lower.contains("disappeared") || lower.contains("blown away") || lower.contains("spun away")
                    || lower.contains("absorbed")) {

                String removalSide = determineSide(extractPokemonName(text), text);
                removeHazard(removalSide, "Toxic Spikes");
                LOGGER.debug("[BattleMessageSubscriber] {} Toxic Spikes removed", removalSide);
            } else if (lower.contains("used toxic spikes") || lower.contains("used poison spikes")) {

                // Toxic Spikes and Spikes placement is worked out from the user's side, and the
                // layer goes to the other side.
                String userSide = determineUserSideFromMessage(text);
                String hazardSide = userSide.equals("player") ? "opponent" : "player";

                addHazardLayer(hazardSide, "Toxic Spikes", 2);
                LOGGER.debug("[BattleMessageSubscriber] {} Toxic Spikes layer added (user was on {} side)", hazardSide,
                        userSide);
            }
        }

        if (!isToxicSpikes && lower.contains("spikes")) {
            if (lower.contains("disappeared") || lower.contains("blown away") || lower.contains("spun away")) {

                // Spikes and Sticky Web removal use the target side, unlike Stealth Rock and Toxic
                // Spikes removal.
                removeHazard(targetSide, "Spikes");
                LOGGER.debug("[BattleMessageSubscriber] {} Spikes removed", targetSide);
            } else if (lower.contains("used spikes")) {

                String userSide = determineUserSideFromMessage(text);
                String hazardSide = userSide.equals("player") ? "opponent" : "player";
                addHazardLayer(hazardSide, "Spikes", 3);
                LOGGER.debug("[BattleMessageSubscriber] {} Spikes layer added (user was on {} side)", hazardSide,
                        userSide);
            }
        }

        if (lower.contains("sticky web")) {
            if (lower.contains("disappeared") || lower.contains("blown away") || lower.contains("spun away")) {

                removeHazard(targetSide, "Sticky Web");
                LOGGER.debug("[BattleMessageSubscriber] {} Sticky Web removed", targetSide);
            } else if (lower.contains("used sticky web")) {

                setHazard(targetSide, "Sticky Web", 1);
                LOGGER.debug("[BattleMessageSubscriber] {} Sticky Web set (used)", targetSide);
            } else if (lower.contains("sticky web has been laid") || lower.contains("web spread")) {

                String scatteredSide;
                if (lower.contains("your team") || lower.contains("your side")) {
                    scatteredSide = "player";
                } else if (lower.contains("opposing team") || lower.contains("foe's side")
                        || lower.contains("the opposing")) {
                    scatteredSide = "opponent";
                } else {
                    scatteredSide = targetSide;
                }
                setHazard(scatteredSide, "Sticky Web", 1);
                LOGGER.debug("[BattleMessageSubscriber] {} Sticky Web set (laid message)", scatteredSide);
            }
        }

        if (lower.contains("rapid spin") || lower.contains("defog")) {
            if (lower.contains("blew away") || lower.contains("spun away") || lower.contains("cleared")) {

                // Hazards are cleared on the opposing side when the text mentions it, and on the
                // player's side otherwise.
                String clearSide = (lower.contains("opposing") || lower.contains("foe")) ? "opponent" : "player";
                clearAllHazards(clearSide);
                LOGGER.debug("[BattleMessageSubscriber] {} hazards cleared by Rapid Spin/Defog", clearSide);
            }
        }
    }

    private static void setHazard(String side, String hazard, int layers) {
        hazards.computeIfAbsent(side, k -> new ConcurrentHashMap<>()).put(hazard, layers);
    }

    private static void addHazardLayer(String side, String hazard, int maxLayers) {
        Map<String, Integer> sideHazards = hazards.computeIfAbsent(side, k -> new ConcurrentHashMap<>());
        int current = sideHazards.getOrDefault(hazard, 0);
        // Layers rise by one per use up to the cap, so Spikes go 1, 2, 3, 3.
        sideHazards.put(hazard, Math.min(current + 1, maxLayers));
    }

    private static void removeHazard(String side, String hazard) {
        Map<String, Integer> sideHazards = hazards.get(side);
        if (sideHazards != null) {
            sideHazards.remove(hazard);
        }
    }

    private static void clearAllHazards(String side) {
        Map<String, Integer> sideHazards = hazards.get(side);
        if (sideHazards != null) {
            sideHazards.clear();
        }
    }

    private static void parseStatChanges(String text) {
        long currentTime = System.currentTimeMillis();

        boolean isStatMessage = text.toLowerCase().contains("attack") ||
                text.toLowerCase().contains("defense") ||
                text.toLowerCase().contains("speed") ||
                text.toLowerCase().contains("accuracy") ||
                text.toLowerCase().contains("evasion");

        // A buffer left from more than 100 ms ago is processed on its own before the new text is
        // considered.
        if (currentTime - lastStatChangeMessageTime > STAT_CHANGE_BUFFER_TIMEOUT_MS && statChangeBuffer.length() > 0) {
            processStatChangeBuffer();
            statChangeBuffer.setLength(0);
        }

        // Non-stat text is appended only while a buffer is open, so a stat line split across
        // messages is joined.
        if (isStatMessage || statChangeBuffer.length() > 0) {
            if (statChangeBuffer.length() > 0) {
                statChangeBuffer.append(" ");
            }
            statChangeBuffer.append(text);
            lastStatChangeMessageTime = currentTime;

            // A line ending in "!" or "." closes the stat buffer. Unlike the message buffer, "?"
            // does not.
            if (text.endsWith("!") || text.endsWith(".")) {
                processStatChangeBuffer();
                statChangeBuffer.setLength(0);
            }
        }
    }

    private static void processStatChangeBuffer() {
        String bufferedText = statChangeBuffer.toString();
        String lower = bufferedText.toLowerCase();
        
        LOGGER.debug("[BattleMessageSubscriber] Processing buffered stat change: '{}'", bufferedText);

        // Two-word stats come before "attack" and "defense", so "special attack" is not counted as
        // Attack. The loop stops at the first hit, so one buffered message changes one stat.
        String[] stats = {"special attack", "special defense", "attack", "defense", "speed", "accuracy", "evasion", "evasiveness"};
        String[] statAbbrev = {"SP.ATK", "SP.DEF", "ATK", "DEF", "SPD", "ACC", "Eva", "Eva"};
        
        for (int i = 0; i < stats.length; i++) {
            if (lower.contains(stats[i])) {
                int change = 0;
                // Stronger wordings are tested first, because the plain "rose" and "fell" tests
                // would also match them.
                if (lower.contains("rose drastically") || lower.contains("drastically rose")) {
                    change = +3;
                } else if (lower.contains("rose sharply") || lower.contains("sharply rose")) {
                    change = +2;
                } else if (lower.contains("rose")) {
                    change = +1;
                } else if (lower.contains("fell drastically") || lower.contains("drastically fell")) {
                    change = -3;
                } else if (lower.contains("harshly fell") || lower.contains("severely fell") ||
                           lower.contains("fell harshly") || lower.contains("fell severely")) {
                    // "harshly" and "severely" count as -2, the same as "sharply". Only
                    // "drastically" gives -3.
                    change = -2;
                } else if (lower.contains("fell sharply") || lower.contains("sharply fell")) {
                    change = -2;
                } else if (lower.contains("fell")) {
                    change = -1;
                }

                LOGGER.debug("[BattleMessageSubscriber] Detected change: {} for stat: {}", change, statAbbrev[i]);
                if (change != 0) {
                    String pokemonName = extractPokemonName(bufferedText);
                    // When the stat line has no owner prefix, the last named Pokemon is used.
                    if (pokemonName == null && lastPokemonName != null) {
                        pokemonName = lastPokemonName;
                        LOGGER.debug("[BattleMessageSubscriber] Using cached Pokemon name: {}", pokemonName);
                    }
                    
                    if (pokemonName != null) {
                        String lowerBufferedText = bufferedText.toLowerCase(java.util.Locale.ROOT);
                        // The whole buffered line is tried as owner text before the name alone.
                        String side = ownerTextToSide.get(lowerBufferedText);
                        if (side == null && pokemonName != null) {
                            side = ownerTextToSide.get(pokemonName.toLowerCase(java.util.Locale.ROOT));
                        }
                        String statKey = side != null ? makeSidedKey(side, pokemonName) : pokemonName;
                        Map<String, Integer> stages = statStages.computeIfAbsent(statKey, k -> new ConcurrentHashMap<>());
                        int current = stages.getOrDefault(statAbbrev[i], 0);
                        // This is the same -6 to +6 clamp as the key path, but keyed by the
                        // abbreviations in statAbbrev (for example "ATK") rather than the
                        // lower-case ids the key path writes.
                        int newValue = Math.max(-6, Math.min(6, current + change));
                        stages.put(statAbbrev[i], newValue);
                        LOGGER.debug("[BattleMessageSubscriber] Stat change: {} (side: {}, key: {}) {} {} -> {}", pokemonName, side, statKey, statAbbrev[i], current, newValue);
                    }
                }
                break;
            }
        }
    }

    private static void parseFocusEnergy(String text) {
        String lower = text.toLowerCase();
        if (lower.contains("is getting pumped")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName == null && lastPokemonName != null) {
                pokemonName = lastPokemonName;
            }
            
            if (pokemonName != null) {
                String lowerText = text.toLowerCase(java.util.Locale.ROOT);
                // The whole line is tried as owner text first, then the name alone.
                String side = ownerTextToSide.get(lowerText);
                if (side == null && pokemonName != null) {
                    side = ownerTextToSide.get(pokemonName.toLowerCase(java.util.Locale.ROOT));
                }
                String statKey = side != null ? makeSidedKey(side, pokemonName) : pokemonName;
                Map<String, Integer> stages = statStages.computeIfAbsent(statKey, k -> new ConcurrentHashMap<>());
                stages.put("Crit", 2);
                LOGGER.debug("[BattleMessageSubscriber] Focus Energy: {} (side: {}, key: {}) Crit = +2", pokemonName, side, statKey);
            }
        }
    }

    private static void parseAbility(String text) {
        String lower = text.toLowerCase();

        // Stat-change lines are checked only for Intimidate and then dropped, so ability names
        // inside them never open popups.
        if (lower.contains(" rose") || lower.contains(" fell") || lower.contains(" was lowered") || lower.contains(" was raised")) {
            if (lower.contains("intimidate")) {
                String pokemonName = extractPokemonName(text);
                if (pokemonName != null) {
                    AbilityPopupRenderer.showAbilityPopup(pokemonName, "Intimidate");
                }
            }
            return;
        }

        String pokemonName = extractPokemonName(text);
        if (pokemonName == null) return;

        String[][] knownAbilities = {
            {"sand stream", "Sand Stream"}, {"drizzle", "Drizzle"}, {"drought", "Drought"}, {"snow warning", "Snow Warning"},
            {"electric surge", "Electric Surge"}, {"grassy surge", "Grassy Surge"}, {"misty surge", "Misty Surge"}, {"psychic surge", "Psychic Surge"},
            {"intimidate", "Intimidate"}, {"pressure", "Pressure"}, {"mold breaker", "Mold Breaker"}, {"teravolt", "Teravolt"},
            {"turboblaze", "Turboblaze"}, {"trace", "Trace"}, {"download", "Download"}, {"flash fire", "Flash Fire"},
            {"levitate", "Levitate"}, {"sturdy", "Sturdy"}, {"wonder guard", "Wonder Guard"}, {"lightning rod", "Lightning Rod"},
            {"storm drain", "Storm Drain"}, {"volt absorb", "Volt Absorb"}, {"water absorb", "Water Absorb"}, {"motor drive", "Motor Drive"},
            {"justified", "Justified"}, {"rattled", "Rattled"}, {"speed boost", "Speed Boost"}, {"moody", "Moody"},
            {"unnerve", "Unnerve"}, {"frisk", "Frisk"}, {"forewarn", "Forewarn"}, {"anticipation", "Anticipation"},
            {"synchronize", "Synchronize"}, {"moxie", "Moxie"}, {"beast boost", "Beast Boost"}, {"soul-heart", "Soul-Heart"},
            {"protean", "Protean"}, {"libero", "Libero"}, {"imposter", "Imposter"}, {"dry skin", "Dry Skin"},
            {"thick fat", "Thick Fat"}, {"defiant", "Defiant"}, {"competitive", "Competitive"}, {"contrary", "Contrary"},
            {"poison heal", "Poison Heal"}, {"guts", "Guts"}, {"marvel scale", "Marvel Scale"}, {"toxic boost", "Toxic Boost"},
            {"flare boost", "Flare Boost"}, {"quick feet", "Quick Feet"}, {"magic bounce", "Magic Bounce"}, {"mirror armor", "Mirror Armor"},
            {"prankster", "Prankster"}, {"technician", "Technician"}, {"adaptability", "Adaptability"}, {"sheer force", "Sheer Force"},
            {"iron fist", "Iron Fist"}, {"mega launcher", "Mega Launcher"}, {"strong jaw", "Strong Jaw"}, {"tough claws", "Tough Claws"},
            {"pixilate", "Pixilate"}, {"refrigerate", "Refrigerate"}, {"aerilate", "Aerilate"}, {"galvanize", "Galvanize"},
            {"scrappy", "Scrappy"}, {"regenerator", "Regenerator"}, {"natural cure", "Natural Cure"}, {"poison point", "Poison Point"},
            {"static", "Static"}, {"flame body", "Flame Body"}, {"effect spore", "Effect Spore"}, {"rough skin", "Rough Skin"},
            {"iron barbs", "Iron Barbs"}, {"aftermath", "Aftermath"}, {"cute charm", "Cute Charm"}, {"cursed body", "Cursed Body"},
            {"shadow tag", "Shadow Tag"}, {"arena trap", "Arena Trap"}, {"magnet pull", "Magnet Pull"}, {"weak armor", "Weak Armor"},
            {"stamina", "Stamina"}, {"berserk", "Berserk"}, {"emergency exit", "Emergency Exit"}, {"wimp out", "Wimp Out"},
            {"water compaction", "Water Compaction"}, {"sand spit", "Sand Spit"}, {"anger point", "Anger Point"}, {"white smoke", "White Smoke"},
            {"clear body", "Clear Body"}, {"full metal body", "Full Metal Body"}, {"hyper cutter", "Hyper Cutter"}, {"keen eye", "Keen Eye"},
            {"big pecks", "Big Pecks"}, {"own tempo", "Own Tempo"}, {"inner focus", "Inner Focus"}, {"oblivious", "Oblivious"},
            {"limber", "Limber"}, {"insomnia", "Insomnia"}, {"vital spirit", "Vital Spirit"}, {"immunity", "Immunity"},
            {"water veil", "Water Veil"}, {"magma armor", "Magma Armor"}, {"sand veil", "Sand Veil"}, {"snow cloak", "Snow Cloak"},
            {"tangled feet", "Tangled Feet"}, {"air lock", "Air Lock"}, {"cloud nine", "Cloud Nine"}, {"overcoat", "Overcoat"},
            {"sap sipper", "Sap Sipper"}, {"steam engine", "Steam Engine"}, {"intrepid sword", "Intrepid Sword"}, {"dauntless shield", "Dauntless Shield"},
            {"chilling neigh", "Chilling Neigh"}, {"grim neigh", "Grim Neigh"}, {"as one", "As One"}, {"curious medicine", "Curious Medicine"},
            {"gulp missile", "Gulp Missile"}, {"ice face", "Ice Face"}, {"mimicry", "Mimicry"}, {"power spot", "Power Spot"},
            {"screen cleaner", "Screen Cleaner"}, {"steely spirit", "Steely Spirit"}, {"perish body", "Perish Body"}, {"wandering spirit", "Wandering Spirit"},
            {"gorilla tactics", "Gorilla Tactics"}, {"neutralizing gas", "Neutralizing Gas"}, {"pastel veil", "Pastel Veil"}, {"hunger switch", "Hunger Switch"},
            {"quick draw", "Quick Draw"}, {"unseen fist", "Unseen Fist"}, {"transistor", "Transistor"}, {"dragon's maw", "Dragon's Maw"},
            {"thermal exchange", "Thermal Exchange"}, {"anger shell", "Anger Shell"}, {"purifying salt", "Purifying Salt"}, {"well-baked body", "Well-Baked Body"},
            {"wind rider", "Wind Rider"}, {"guard dog", "Guard Dog"}, {"rocky payload", "Rocky Payload"}, {"wind power", "Wind Power"},
            {"zero to hero", "Zero to Hero"}, {"commander", "Commander"}, {"electromorphosis", "Electromorphosis"}, {"opportunist", "Opportunist"},
            {"cud chew", "Cud Chew"}, {"sharpness", "Sharpness"}, {"supreme overlord", "Supreme Overlord"}, {"costar", "Costar"},
            {"toxic debris", "Toxic Debris"}, {"armor tail", "Armor Tail"}, {"earth eater", "Earth Eater"}, {"mycelium might", "Mycelium Might"},
            {"hospitality", "Hospitality"}, {"minds eye", "Mind's Eye"}, {"embody aspect", "Embody Aspect"}, {"toxic chain", "Toxic Chain"},
            {"supersweet syrup", "Supersweet Syrup"}, {"hadron engine", "Hadron Engine"}, {"orichalcum pulse", "Orichalcum Pulse"},
            {"protosynthesis", "Protosynthesis"}, {"quark drive", "Quark Drive"}, {"good as gold", "Good as Gold"}, {"vessel of ruin", "Vessel of Ruin"},
            {"sword of ruin", "Sword of Ruin"}, {"tablets of ruin", "Tablets of Ruin"}, {"beads of ruin", "Beads of Ruin"}, {"lingering aroma", "Lingering Aroma"},
            {"seed sower", "Seed Sower"}, {"thermal exchange", "Thermal Exchange"}, {"berserk", "Berserk"}, {"analytic", "Analytic"},
            {"harvest", "Harvest"}, {"illusion", "Illusion"}, {"pickpocket", "Pickpocket"}, {"receiver", "Receiver"},
            {"power of alchemy", "Power of Alchemy"}, {"symbiosis", "Symbiosis"}, {"stakeout", "Stakeout"}, {"battery", "Battery"},
            {"fluffy", "Fluffy"}, {"dazzling", "Dazzling"}, {"queenly majesty", "Queenly Majesty"}, {"innards out", "Innards Out"},
            {"stall", "Stall"}, {"slow start", "Slow Start"}, {"truant", "Truant"}, {"schooling", "Schooling"},
            {"shields down", "Shields Down"}, {"disguise", "Disguise"}, {"battle bond", "Battle Bond"}, {"power construct", "Power Construct"},
            {"corrosion", "Corrosion"}, {"comatose", "Comatose"}, {"dancer", "Dancer"}, {"ball fetch", "Ball Fetch"},
            {"cotton down", "Cotton Down"}, {"propeller tail", "Propeller Tail"}, {"ice scales", "Ice Scales"}, {"ripen", "Ripen"},
            {"stalwart", "Stalwart"}
        };

        // Entries are tested in order and the first substring hit wins, so a later repeat of the
        // same ability never fires.
        for (String[] ability : knownAbilities) {
            if (lower.contains(ability[0])) {
                AbilityPopupRenderer.showAbilityPopup(pokemonName, ability[1]);
                LOGGER.debug("[BattleMessageSubscriber] Ability popup: {} - {}", pokemonName, ability[1]);
                return;
            }
        }
    }

    private static void parseSwitchOut(String text) {
        String lower = text.toLowerCase();
        
        // Any of these phrases marks a switch-out, but the name is only pulled from the
        // "withdrew", ", come back" or ", that's enough" forms.
        boolean isSwitchOut = lower.contains("withdrew") || 
                             lower.contains("come back") || 
                             lower.contains("that's enough") ||
                             lower.contains("switch out") ||
                             lower.contains("switched out");
        
        if (isSwitchOut) {
            String pokemonName = extractSwitchOutPokemonName(text);
            if (pokemonName != null) {
                clearStatStagesForPokemon(pokemonName);
                clearVolatileStatus(pokemonName);
                LOGGER.debug("[BattleMessageSubscriber] Cleared stat stages and volatile status for switched-out Pokemon: {}", pokemonName);
            }
        }
    }

    private static String extractSwitchOutPokemonName(String text) {
        String lower = text.toLowerCase();
        
        if (lower.contains("withdrew")) {
            int idx = lower.indexOf("withdrew");
            if (idx >= 0) {
                // The name is the text after "withdrew " up to "!", then up to ",", then the first
                // word. "Trainer withdrew Sharpedo!" gives "Sharpedo".
                String afterWithdrew = text.substring(idx + "withdrew ".length()).trim();
                int endIdx = afterWithdrew.indexOf('!');
                if (endIdx > 0) {
                    return afterWithdrew.substring(0, endIdx).trim();
                }
                endIdx = afterWithdrew.indexOf(',');
                if (endIdx > 0) {
                    return afterWithdrew.substring(0, endIdx).trim();
                }
                String[] words = afterWithdrew.split("\\s+");
                if (words.length > 0) {
                    return words[0].replaceAll("[!.,]", "").trim();
                }
            }
        }

        if (lower.contains(", come back") || lower.contains(", that's enough")) {
            int commaIdx = text.indexOf(',');
            if (commaIdx > 0) {
                String beforeComma = text.substring(0, commaIdx).trim();
                // "Trainer's Sharpedo, come back!" keeps only the part after the last "'s ".
                int apostropheS = beforeComma.lastIndexOf("'s ");
                if (apostropheS > 0) {
                    return beforeComma.substring(apostropheS + 3).trim();
                }
                return beforeComma;
            }
        }
        
        return null;
    }

    private static void clearStatStagesForPokemon(String pokemonName) {
        if (pokemonName == null) return;

        String lowerName = pokemonName.toLowerCase();

        // Exact, lowercased and both sided keys are removed first. The sweep below catches keys in
        // other casings or with other prefixes.
        statStages.remove(pokemonName);
        statStages.remove(lowerName);

        statStages.remove(makeSidedKey("player", pokemonName));
        statStages.remove(makeSidedKey("opponent", pokemonName));

        // The sweep removes any key whose part after the first underscore matches. Clearing
        // "sharpedo" also drops "unknown_sharpedo", while a sided argument such as
        // "player_sharpedo" only matches itself.
        statStages.entrySet().removeIf(entry -> {
            String key = entry.getKey();
            if (key.equalsIgnoreCase(pokemonName)) {
                return true;
            }

            if (key.contains("_")) {
                String namePart = key.substring(key.indexOf("_") + 1);
                if (namePart.equalsIgnoreCase(pokemonName) || namePart.equalsIgnoreCase(lowerName)) {
                    return true;
                }
            }
            return false;
        });

        LOGGER.debug("[BattleMessageSubscriber] Stat stages after clearing {}: {}", pokemonName, statStages);
    }

    private static String extractPokemonName(String text) {
        String workingText = text;
        
        if (workingText.startsWith("The opposing ")) {
            workingText = workingText.substring("The opposing ".length());
        }
        
        // This returns null when there is no "'s " or it starts the text, so lines without an
        // owner prefix yield no name.
        int firstApostrophe = workingText.indexOf("'s ");
        if (firstApostrophe <= 0) return null;
        
        int secondApostrophe = workingText.indexOf("'s ", firstApostrophe + 3);
        // With two possessives, the name lies between them: "Trainer's Sharpedo's Attack rose!"
        // gives "Sharpedo".
        if (secondApostrophe > 0) {
            String pokemonName = workingText.substring(firstApostrophe + 3, secondApostrophe).trim();
            LOGGER.debug("[BattleMessageSubscriber] Extracted Pokemon (between apostrophes): {}", pokemonName);
            return pokemonName;
        }
        
        String beforeApostrophe = workingText.substring(0, firstApostrophe).trim();
        String afterApostrophe = workingText.substring(firstApostrophe + 3).trim();
        
        String[] words = afterApostrophe.split(" ");
        if (words.length > 0) {
            String firstWord = words[0].trim();
            // After a single possessive, a capitalized first word is the Pokemon unless it is a
            // stat or effect word. "Trainer's Sharpedo used Crunch!" gives "Sharpedo". "Sharpedo's
            // Attack rose!" falls through and gives "Sharpedo" from before the apostrophe.
            if (!firstWord.isEmpty() && Character.isUpperCase(firstWord.charAt(0))) {
                String lowerWord = firstWord.toLowerCase();
                if (!lowerWord.equals("attack") && !lowerWord.equals("defense") && !lowerWord.equals("speed") &&
                    !lowerWord.equals("special") && !lowerWord.equals("accuracy") && !lowerWord.equals("evasion") &&
                    !lowerWord.equals("evasiveness") && !lowerWord.equals("hp") && !lowerWord.equals("sand") &&
                    !lowerWord.equals("drizzle") && !lowerWord.equals("drought") && !lowerWord.equals("snow") &&
                    !lowerWord.equals("heal") && !lowerWord.equals("leech") && !lowerWord.equals("substitute") &&
                    !lowerWord.equals("stat")) {
                    LOGGER.debug("[BattleMessageSubscriber] Extracted Pokemon (after owner): {}", firstWord);
                    return firstWord;
                }
            }
        }
        
        String pokemonName = beforeApostrophe;
        LOGGER.debug("[BattleMessageSubscriber] Extracted Pokemon (first part): {}", pokemonName);
        return pokemonName;
    }

    /**
     * This clears the per-battle state when the battle ends or the player leaves. localPlayerName,
     * the parsing toggles and the ability popup history are kept.
     */
    private static void reset() {
        currentWeather = "";
        currentTerrain = "";
        weatherTurns = 0;
        terrainTurns = 0;
        trickRoomTurns = 0;
        weatherStartTurn = 0;
        terrainStartTurn = 0;
        hasWeatherRock = false;
        waterSportTurns = 0;
        mudSportTurns = 0;
        gravityTurns = 0;
        statStages.clear();
        pendingBatonPassStats.clear();
        screens.clear();
        hazards.clear();
        leechSeeded.clear();
        ingrained.clear();
        aquaRing.clear();
        hasSubstitute.clear();
        confused.clear();
        identified.clear();
        tailwind.clear();
        terastallized.clear();
        soaked.clear();
        burnedUp.clear();
        roosted.clear();
        megaEvolved.clear();
        magnetRise.clear();
        telekinesis.clear();
        smackDownGrounded.clear();
        pokemonMovePP.clear();
        localPlayerPokemon.clear();
        opponentPokemon.clear();
        ownerTextToSide.clear();
        transformedTypes.clear();
        heldItems.clear();
        doubleShocked.clear();
        lastBurnUpDoubleShockSide.clear();
        wonderRoomTurns = 0;
        magicRoomTurns = 0;
        hasLightClay = false;
        embargo.clear();
        healBlock.clear();
        // Clearing subscribed and lastBattle makes the next battle subscribe again and rescan
        // items and rosters.
        subscribed = false;
        lastBattle = null;
        lastTurnNumber = 0;
        currentTurnNumber = 0;
        lastPokemonName = null;
        pendingStatMessage = null;
        pendingSoakPokemon = null;
        pendingTeraPokemon = null;
        pendingBurnUpPokemon = null;
        pendingDoubleShockPokemon = null;
        pendingMagnetRisePokemon = null;
        pendingTelekinesisMessage = null;
        pendingHealBlockPokemon = null;
        pendingEmbargoPokemon = null;
        pendingSafeguardSide = null;
        pendingLuckyChantSide = null;
        pendingMistSide = null;
        pendingSendOutTrainer = null;
        pendingTransformTypePokemon = null;
        pendingTransformTypeName = null;
        pendingIngrainPokemon = null;
        pendingAquaRingPokemon = null;
        pendingAddedType = null;
        pendingReflectTypePokemon = null;
        pendingReflectTypeTarget = null;
        pendingMeloettaFormPokemon = null;
        addedTypes.clear();
        reflectTypes.clear();
        meloettaForm.clear();
        messageBuffer.setLength(0);
        lastBufferMessageTime = 0;
        TurnCounterRenderer.reset();
        BattleMessageColorizer.clearOpponentPokemon();
    }

    private static void parseLeechSeed(String text) {
        String lower = text.toLowerCase();

        // Parse "was seeded with Leech Seed"
        if (lower.contains("was seeded")) {
            String pokemonName = extractPokemonNameFromMessage(text, "was seeded");
            if (pokemonName != null) {
                leechSeeded.put(pokemonName, true);
                LOGGER.debug("[BattleMessageSubscriber] {} was seeded!", pokemonName);
            }
        }
        // Parse "Leech Seed wore off"
        else if (lower.contains("leech seed wore off") || lower.contains("leech seed failed")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                leechSeeded.remove(pokemonName);
                LOGGER.debug("[BattleMessageSubscriber] {} leech seed removed", pokemonName);
            }
        }
    }

    private static void parseIngrain(String text) {
        String lower = text.toLowerCase();

        // This completes an Ingrain split across messages: a "planted" line names the Pokemon, and
        // a later "its roots" line confirms it.
        if (pendingIngrainPokemon != null
            && (lower.contains("its roots") || lower.equals("its roots!"))) {
            String pokemonName = stripOwnerPrefix(pendingIngrainPokemon);
            ingrained.put(pokemonName.toLowerCase(), true);
            LOGGER.debug("[BattleMessageSubscriber] {} is now ingrained! [from continuation]", pokemonName);
            pendingIngrainPokemon = null;
            return;
        }

        // A full "planted its roots" or "took root" line sets Ingrain at once and drops any
        // half-finished one.
        if (lower.contains("planted its roots") || lower.contains("took root")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pokemonName = stripOwnerPrefix(pokemonName);
                ingrained.put(pokemonName.toLowerCase(), true);
                LOGGER.debug("[BattleMessageSubscriber] {} is now ingrained!", pokemonName);
            }
            pendingIngrainPokemon = null;
        }
        else if (lower.contains("planted") && !lower.contains("its roots")) {
            // "planted" without "its roots" is the first half of a split line, so the name waits
            // for the continuation.
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pendingIngrainPokemon = pokemonName;
                LOGGER.debug("[BattleMessageSubscriber] Pending Ingrain for: {}", pokemonName);
            }
        }
    }

    private static void parseAquaRing(String text) {
        String lower = text.toLowerCase();

        // "veil of water" line completing an Aqua Ring whose Pokemon arrived in an earlier message
        if (pendingAquaRingPokemon != null
            && lower.contains("veil of water")) {
            String pokemonName = stripOwnerPrefix(pendingAquaRingPokemon);
            aquaRing.put(pokemonName.toLowerCase(), true);
            LOGGER.debug("[BattleMessageSubscriber] {} now has Aqua Ring! [multi-line]", pokemonName);
            pendingAquaRingPokemon = null;
            return;
        }

        // Middle line arriving as its own message: keep pending so the final
        // "veil of water" line can complete it
        if (pendingAquaRingPokemon != null
            && (lower.contains("surrounded itself with a")
                || lower.contains("surrounded itself in a"))) {
            LOGGER.debug("[BattleMessageSubscriber] Aqua Ring middle line detected, keeping pending: {}", pendingAquaRingPokemon);
            return;
        }

        // When the whole sentence is in one message, the name comes from extractPokemonName, or
        // else from the text before " surrounded itself" with any owner prefix removed.
        if (lower.contains("surrounded itself with a veil of water")
            || lower.contains("surrounded itself in a veil of water")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName == null) {
                int surroundedIdx = lower.indexOf(" surrounded itself");
                if (surroundedIdx > 0) {
                    String beforeSurrounded = text.substring(0, surroundedIdx);
                    int apostropheIdx = beforeSurrounded.lastIndexOf("'s ");
                    if (apostropheIdx > 0) {
                        pokemonName = beforeSurrounded.substring(apostropheIdx + 3).trim();
                    } else {
                        pokemonName = beforeSurrounded.trim();
                    }
                }
            }
            if (pokemonName != null) {
                pokemonName = stripOwnerPrefix(pokemonName);
                aquaRing.put(pokemonName.toLowerCase(), true);
                LOGGER.debug("[BattleMessageSubscriber] {} now has Aqua Ring!", pokemonName);
            } else {
                LOGGER.warn("[BattleMessageSubscriber] Could not extract Pokemon name from Aqua Ring message: {}", text);
            }
            pendingAquaRingPokemon = null;
        }
        else if (lower.contains("surrounded itself with a")
            || lower.contains("surrounded itself in a")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName == null) {
                int surroundedIdx = lower.indexOf(" surrounded itself");
                if (surroundedIdx > 0) {
                    String beforeSurrounded = text.substring(0, surroundedIdx);
                    int apostropheIdx = beforeSurrounded.lastIndexOf("'s ");
                    if (apostropheIdx > 0) {
                        pokemonName = beforeSurrounded.substring(apostropheIdx + 3).trim();
                    } else {
                        pokemonName = beforeSurrounded.trim();
                    }
                }
            }
            if (pokemonName != null) {
                pendingAquaRingPokemon = pokemonName;
                LOGGER.debug("[BattleMessageSubscriber] Pending Aqua Ring for: {}", pokemonName);
            }
        }
        // Name line: ends with "'s NAME", arriving as a separate message
        else if (lower.contains("'s ")
            && !lower.contains(" used ")
            && !lower.contains("surrounded")
            && !lower.contains("veil")
            && !lower.contains("type")
            && !lower.contains("restored")) {
            String pokemonPart = text.trim();
            if (pokemonPart.endsWith("!") || pokemonPart.endsWith(".")) pokemonPart = pokemonPart.substring(0, pokemonPart.length() - 1).trim();
            if (pokemonPart.contains("'s ")) {
                pokemonPart = pokemonPart.substring(pokemonPart.lastIndexOf("'s ") + 3);
            }
            // Only a single word counts as a name, so ordinary sentences containing "'s " do not
            // set a pending Pokemon.
            if (!pokemonPart.isEmpty() && !pokemonPart.contains(" ")) {
                pendingAquaRingPokemon = pokemonPart.trim();
                LOGGER.debug("[BattleMessageSubscriber] Potential Aqua Ring Pokemon from name line: {}", pendingAquaRingPokemon);
            }
        }
    }

    private static void parseSubstitute(String text) {
        String lower = text.toLowerCase();

        // Parse "created a substitute"
        if (lower.contains("made a substitute") || lower.contains("put in a substitute") 
            || lower.contains("created a substitute")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                hasSubstitute.put(pokemonName, true);
                LOGGER.debug("[BattleMessageSubscriber] {} created a substitute!", pokemonName);
            }
        }
        // Parse "substitute broke"
        else if (lower.contains("substitute faded") || lower.contains("substitute broke") 
            || lower.contains("substitute was hit") || lower.contains("substitute disappeared")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                hasSubstitute.remove(pokemonName);
                LOGGER.debug("[BattleMessageSubscriber] {}'s substitute broke!", pokemonName);
            }
        }
    }

    private static void parseConfusion(String text) {
        String lower = text.toLowerCase();

        // Parse "became confused"
        if (lower.contains("became confused") || lower.contains("was confused")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                confused.put(pokemonName, true);
                LOGGER.debug("[BattleMessageSubscriber] {} became confused!", pokemonName);
            }
        }
        // Parse "snapped out of confusion"
        else if (lower.contains("snapped out of") && lower.contains("confusion")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                confused.remove(pokemonName);
                LOGGER.debug("[BattleMessageSubscriber] {} snapped out of confusion!", pokemonName);
            }
        }
    }

    private static void parseIdentified(String text) {
        String lower = text.toLowerCase();

        // Parse "was identified" / "identified!"
        if (lower.contains("was identified") || lower.contains("identified!")) {
            String pokemonName = extractPokemonNameFromMessage(text, "was identified");
            if (pokemonName != null) {
                identified.put(pokemonName, true);
                LOGGER.debug("[BattleMessageSubscriber] {} was identified!", pokemonName);
            }
        }
        // Parse "identified by Foresight/Odor Sleuth/Miracle Eye"
        else if (lower.contains("foresight") || lower.contains("odor sleuth") || lower.contains("miracle eye")) {
            String pokemonName = extractPokemonName(text);
            // Lines that mention the move by name and contain "used" are the move announcement,
            // not the effect, and are skipped.
            if (pokemonName != null && !lower.contains("used")) {
                identified.put(pokemonName, true);
                LOGGER.debug("[BattleMessageSubscriber] {} was identified by move!", pokemonName);
            }
        }
    }

    private static void parseTrickRoom(String text) {
        String lower = text.toLowerCase();

        // A line that mentions Trick Room without "used" or the twist wording does not start it.
        if ((lower.contains("twisted the dimensions") || lower.contains("trick room"))
            && (lower.contains("used trick room") || lower.contains("twisted the dimensions"))) {
            trickRoomTurns = 5;
            LOGGER.debug("[BattleMessageSubscriber] Trick Room activated! ({} turns)", trickRoomTurns);
        }

        if (lower.contains("dimensions returned to normal")
            || lower.contains("trick room wore off")
            || lower.contains("twisted dimensions returned")) {
            trickRoomTurns = 0;
            LOGGER.debug("[BattleMessageSubscriber] Trick Room ended!");
        }
    }

    private static void parseWonderRoom(String text) {
        String lower = text.toLowerCase();

        // The end is checked first, so a "returned to normal" line mentioning Wonder Room is not
        // read as a start.
        if ((lower.contains("returned to normal") || lower.contains("wore off"))
            && (lower.contains("wonder room") || lower.contains("defense and sp. def"))) {
            wonderRoomTurns = 0;
            LOGGER.debug("[BattleMessageSubscriber] Wonder Room ended!");
            return;
        }

        if (lower.contains("wonder room") && (lower.contains("used wonder room") || lower.contains("bizarre area"))) {
            wonderRoomTurns = 5;
            LOGGER.debug("[BattleMessageSubscriber] Wonder Room activated! ({} turns)", wonderRoomTurns);
        }
        else if (lower.contains("def stats are swapped") && !lower.contains("returned")) {
            wonderRoomTurns = 5;
            LOGGER.debug("[BattleMessageSubscriber] Wonder Room activated (alt message)! ({} turns)", wonderRoomTurns);
        }
    }

    private static void parseMagicRoom(String text) {
        String lower = text.toLowerCase();

        if (lower.contains("magic room")) {
            if (lower.contains("used magic room")) {
                magicRoomTurns = 5;
                LOGGER.debug("[BattleMessageSubscriber] Magic Room activated! ({} turns)", magicRoomTurns);
            } else if (lower.contains("wore off") || lower.contains("returned to normal")) {
                magicRoomTurns = 0;
                LOGGER.debug("[BattleMessageSubscriber] Magic Room ended!");
            }
        }

        // The item wording restarts Magic Room at 5, even if the same line already did.
        if (lower.contains("items lose their effects") || lower.contains("items lose their effect")
            || lower.contains("held items lose")) {
            magicRoomTurns = 5;
            LOGGER.debug("[BattleMessageSubscriber] Magic Room activated (alt message)! ({} turns)", magicRoomTurns);
        }
    }

    private static void parseEmbargo(String text) {
        String lower = text.toLowerCase();

        // This completes a split "can't use items" / "anymore!" message for the Pokemon remembered
        // from the first half.
        if (pendingEmbargoPokemon != null && lower.contains("anymore")) {
            embargo.put(pendingEmbargoPokemon.toLowerCase(), 5);
            LOGGER.debug("[BattleMessageSubscriber] {} is under Embargo! (5 turns) [from continuation]", pendingEmbargoPokemon);
            pendingEmbargoPokemon = null;
            return;
        }

        if (lower.contains("embargo")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pokemonName = stripOwnerPrefix(pokemonName);
                // "used embargo" only clears the pending name. The effect itself is set by the
                // "can't use items" line.
                if (lower.contains("wore off") || lower.contains("ended")) {
                    embargo.remove(pokemonName.toLowerCase());
                    LOGGER.debug("[BattleMessageSubscriber] {}'s Embargo ended!", pokemonName);
                } else if (lower.contains("used embargo")) {
                    pendingEmbargoPokemon = null;
                }
            }
        }

        // "can't use items" messages start with the full Pokemon name e.g. "Trainer's Croagunk can't use items anymore!"
        // Extract Pokemon name before "can't", strip trainer prefix, handle continuation and fallback
        if (lower.contains("can't use items")) {
            int cantIdx = lower.indexOf("can't");
            String fullName = null;
            if (cantIdx > 0) {
                fullName = text.substring(0, cantIdx).trim();
            }
            String pokemonName = stripOwnerPrefix(fullName);
            if (pokemonName != null && !pokemonName.isEmpty()) {
                // Without "anymore" in the same line, the message was split, and the name waits
                // for the next line.
                if (lower.contains("anymore")) {
                    embargo.put(pokemonName.toLowerCase(), 5);
                    LOGGER.debug("[BattleMessageSubscriber] {} is under Embargo! (5 turns)", pokemonName);
                    pendingEmbargoPokemon = null;
                } else {
                    pendingEmbargoPokemon = pokemonName;
                    LOGGER.debug("[BattleMessageSubscriber] Pending Embargo for: {}", pokemonName);
                }
            } else if (lastPokemonName != null) {
                // With no name before "can't", the last named Pokemon is used.
                if (lower.contains("anymore")) {
                    embargo.put(lastPokemonName.toLowerCase(), 5);
                    LOGGER.debug("[BattleMessageSubscriber] {} is under Embargo! (5 turns) [from lastPokemon]", lastPokemonName);
                } else {
                    pendingEmbargoPokemon = lastPokemonName;
                    LOGGER.debug("[BattleMessageSubscriber] Pending Embargo for (lastPokemon): {}", lastPokemonName);
                }
            }
        }
    }

    // Strips the owner part from an owned Pokemon name e.g. "Trainer's Croagunk" -> "Croagunk"
    private static String stripOwnerPrefix(String name) {
        // Only the first form found applies, in the order possessive, " de ", " von ", " di ". A
        // name with none of them is only trimmed, and null stays null.
        if (name == null) return null;
        // Possessive: "Trainer's Deino"
        int apostropheIdx = name.lastIndexOf("'s ");
        if (apostropheIdx > 0) return name.substring(apostropheIdx + 3).trim();
        // "de" form: "Deino de Trainer"
        int deIdx = name.indexOf(" de ");
        if (deIdx > 0) return name.substring(0, deIdx).trim();
        // "von" form: "Deino von Trainer"
        int vonIdx = name.indexOf(" von ");
        if (vonIdx > 0) return name.substring(0, vonIdx).trim();
        // "di" form: "Deino di Trainer"
        int diIdx = name.indexOf(" di ");
        if (diIdx > 0) return name.substring(0, diIdx).trim();
        return name.trim();
    }

    private static void parseHealBlock(String text) {
        String lower = text.toLowerCase();
        // A name pending from a split "was prevented" line is confirmed by a later line mentioning
        // healing.
        if (pendingHealBlockPokemon != null && (lower.contains("healing") || lower.equals("healing!"))) {
            String strippedPending = stripOwnerPrefix(pendingHealBlockPokemon);
            healBlock.put(strippedPending.toLowerCase(), 5);
            LOGGER.debug("[BattleMessageSubscriber] {} is under Heal Block! (5 turns) [from continuation]", strippedPending);
            pendingHealBlockPokemon = null;
            return;
        }
        if (lower.contains("heal block")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pokemonName = stripOwnerPrefix(pokemonName);
                if (lower.contains("wore off") || lower.contains("ended")) {
                    healBlock.remove(pokemonName.toLowerCase());
                    LOGGER.debug("[BattleMessageSubscriber] {}'s Heal Block ended!", pokemonName);
                }
            }
        }
        if (lower.contains("was prevented")) {
            int wasIdx = lower.indexOf("was prevented");
            String pokemonName = null;
            // The name is whatever precedes "was prevented", with the owner prefix removed.
            if (wasIdx > 0) {
                pokemonName = text.substring(0, wasIdx).trim();
                pokemonName = stripOwnerPrefix(pokemonName);
            }
            if (pokemonName != null && !pokemonName.isEmpty()) {
                if (lower.contains("healing")) {
                    healBlock.put(pokemonName.toLowerCase(), 5);
                    LOGGER.debug("[BattleMessageSubscriber] {} is under Heal Block! (5 turns)", pokemonName);
                    pendingHealBlockPokemon = null;
                } else {
                    pendingHealBlockPokemon = pokemonName;
                    LOGGER.debug("[BattleMessageSubscriber] Pending Heal Block for: {}", pokemonName);
                }
            } else if (lastPokemonName != null) {
                // "was prevented from healing!" has no name anywhere — use lastPokemonName
                String strippedLastPokemon = stripOwnerPrefix(lastPokemonName);
                if (lower.contains("healing")) {
                    healBlock.put(strippedLastPokemon.toLowerCase(), 5);
                    LOGGER.debug("[BattleMessageSubscriber] {} is under Heal Block! (5 turns) [from lastPokemon]",
                        strippedLastPokemon);
                } else {
                    pendingHealBlockPokemon = strippedLastPokemon;
                    LOGGER.debug("[BattleMessageSubscriber] Pending Heal Block for (lastPokemon): {}", strippedLastPokemon);
                }
            }
        }
    }

    private static void parseSafeguard(String text) {
        String lower = text.toLowerCase();
        if (pendingSafeguardSide != null && lower.contains("mystical veil")) {
            setScreen(pendingSafeguardSide, "Safeguard", 5);
            LOGGER.debug("[BattleMessageSubscriber] {} set Safeguard (5 turns) [from continuation]", pendingSafeguardSide);
            pendingSafeguardSide = null;
            return;
        }
        // Safeguard's side follows the named Pokemon's side, and determineSide defaults to the
        // player.
        if (lower.contains("safeguard")) {
            String pokemonName = extractPokemonName(text);
            String side = determineSide(pokemonName, text);
            if (lower.contains("wore off") || lower.contains("faded") || lower.contains("ended") ||
                lower.contains("no longer protected")) {
                removeScreen(side, "Safeguard");
                LOGGER.debug("[BattleMessageSubscriber] {} Safeguard ended", side);
            } else if (lower.contains("used safeguard")) {
                setScreen(side, "Safeguard", 5);
                LOGGER.debug("[BattleMessageSubscriber] {} set Safeguard (5 turns)", side);
            }
        }
        // The side comes from the wording alone: any "your" means player, otherwise opponent.
        // Without "mystical veil" in the same line, it waits for the continuation.
        if (lower.contains("cloaked") || lower.contains("your team cloaked")) {
            String side = lower.contains("your") ? "player" : "opponent";
            if (lower.contains("mystical veil")) {
                setScreen(side, "Safeguard", 5);
                LOGGER.debug("[BattleMessageSubscriber] {} set Safeguard (5 turns) [from cloaked message]", side);
                pendingSafeguardSide = null;
            } else {
                pendingSafeguardSide = side;
                LOGGER.debug("[BattleMessageSubscriber] Pending Safeguard for side: {}", side);
            }
        }
    }

    private static void parseMist(String text) {
        String lower = text.toLowerCase();

        // Misty Terrain messages also contain "mist"; skip them.
        boolean isMistyTerrain = lower.contains("misty terrain");

        // Check ENDED first so removal wins over a stale pendingMistSide.
        if (!isMistyTerrain && (lower.contains("no longer protected by mist") ||
            (lower.contains("mist") && (lower.contains("wore off") || lower.contains("faded") || lower.contains("ended"))))) {
            String side;
            if (lower.contains("your") || lower.contains("ally")) {
                side = "player";
            } else if (lower.contains("opposing") || lower.contains("foe") || lower.contains("enemy")) {
                side = "opponent";
            } else {
                String pokemonName = extractPokemonName(text);
                side = determineSide(pokemonName, text);
            }
            removeScreen(side, "Mist");
            LOGGER.debug("[BattleMessageSubscriber] {} Mist ended (no longer protected)", side);
            return;
        }

        if (pendingMistSide != null && !isMistyTerrain && lower.contains("shrouded in mist")) {
            setScreen(pendingMistSide, "Mist", 5);
            LOGGER.debug("[BattleMessageSubscriber] {} set Mist (5 turns) [from continuation]", pendingMistSide);
            pendingMistSide = null;
            return;
        }

        // In "team became" lines, "your" selects the player's side. A split line waits for the
        // "shrouded in mist" continuation.
        if (lower.contains("team became")) {
            String side = lower.contains("your") ? "player" : "opponent";
            if (lower.contains("shrouded in mist")) {
                setScreen(side, "Mist", 5);
                LOGGER.debug("[BattleMessageSubscriber] {} set Mist (5 turns)", side);
            } else {
                pendingMistSide = side;
                LOGGER.debug("[BattleMessageSubscriber] Pending Mist for side: {}", side);
            }
            return;
        }

        if (!isMistyTerrain && lower.contains("mist")) {
            String pokemonName = extractPokemonName(text);
            String side = determineSide(pokemonName, text);

            if (lower.contains("used mist")) {
                setScreen(side, "Mist", 5);
                LOGGER.debug("[BattleMessageSubscriber] {} set Mist (5 turns) [from used mist]", side);
            }
        }
    }

    private static void parseLuckyChant(String text) {
        String lower = text.toLowerCase();

        // A continuation mentioning critical hits or the team completes a split "shielded" line.
        if (pendingLuckyChantSide != null && (lower.contains("critical hits") || lower.contains("team from"))) {
            setScreen(pendingLuckyChantSide, "Lucky Chant", 5);
            LOGGER.debug("[BattleMessageSubscriber] {} set Lucky Chant (5 turns) [from continuation]", pendingLuckyChantSide);
            pendingLuckyChantSide = null;
            return;
        }

        if (lower.contains("lucky chant")) {
            String pokemonName = extractPokemonName(text);
            String side = determineSide(pokemonName, text);

            if (lower.contains("wore off") || lower.contains("faded") || lower.contains("ended")) {
                removeScreen(side, "Lucky Chant");
                LOGGER.debug("[BattleMessageSubscriber] {} Lucky Chant ended", side);
            } else if (lower.contains("used lucky chant")) {
                setScreen(side, "Lucky Chant", 5);
                LOGGER.debug("[BattleMessageSubscriber] {} set Lucky Chant (5 turns)", side);
            } else if (lower.contains("shielded")) {
                // "shielded" lines name the team, so "your" selects the player's side and anything
                // else the opponent's.
                String targetSide = lower.contains("your") ? "player" : "opponent";
                if (lower.contains("critical hits")) {
                    setScreen(targetSide, "Lucky Chant", 5);
                    LOGGER.debug("[BattleMessageSubscriber] {} set Lucky Chant (5 turns) [from shielded message]", targetSide);
                } else {
                    pendingLuckyChantSide = targetSide;
                    LOGGER.debug("[BattleMessageSubscriber] Pending Lucky Chant for side: {}", targetSide);
                }
            }
        }
    }

    private static void parseTailwind(String text) {
        String lower = text.toLowerCase();

        if (lower.contains("tailwind")) {
            String pokemonName = extractPokemonName(text);
            String side = determineSide(pokemonName, text);

            if (lower.contains("petered out") || lower.contains("wore off") || lower.contains("subsided")) {
                tailwind.remove(side);
                LOGGER.debug("[BattleMessageSubscriber] {} Tailwind ended", side);
            } else if (lower.contains("blew from behind") || lower.contains("used tailwind")) {
                // This uses the same 4-turn value as the key path.
                tailwind.put(side, 4);
                LOGGER.debug("[BattleMessageSubscriber] {} Tailwind activated!", side);
            }
        }
    }

    private static void parseTerastallization(String text) {
        String lower = text.toLowerCase();
        LOGGER.debug("[BattleMessageSubscriber] parseTerastallization checking: '{}'", text);

        // While a Pokemon waits for its Tera type, a line carrying a type completes it, and
        // another Tera line without one keeps it waiting.
        if (pendingTeraPokemon != null) {
            String teraType = extractTeraType(text);
            if (teraType != null) {
                terastallized.put(pendingTeraPokemon.toLowerCase(), teraType);
                LOGGER.debug("[BattleMessageSubscriber] {} terastallized to {} type! (from continuation)",
                    pendingTeraPokemon, teraType);
                pendingTeraPokemon = null;
                return;
            }
            if (lower.contains("terastalliz")) {
                LOGGER.debug("[BattleMessageSubscriber] Still waiting for Tera type, pending: {}", pendingTeraPokemon);
                return;
            }
        }

        if (lower.contains("terastalliz")) {
            String pokemonName = extractPokemonName(text);
            String teraType = extractTeraType(text);
            LOGGER.debug("[BattleMessageSubscriber] Tera message - Pokemon: '{}', Type: '{}'", pokemonName, teraType);

            if (pokemonName != null && teraType != null) {
                terastallized.put(pokemonName.toLowerCase(), teraType);
                LOGGER.debug("[BattleMessageSubscriber] {} terastallized to {} type!", pokemonName, teraType);
                pendingTeraPokemon = null;
            } else if (pokemonName != null) {
                pendingTeraPokemon = pokemonName;
                LOGGER.debug("[BattleMessageSubscriber] Pending Tera for: {}, waiting for type", pokemonName);
            }
            return;
        }

        // A line ending in " has" after a possessive is the first half of a split Tera
        // announcement.
        if ((lower.contains("'s ") || lower.contains("'s ")) && lower.trim().endsWith(" has") && !lower.contains("used")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pendingTeraPokemon = pokemonName;
                LOGGER.debug("[BattleMessageSubscriber] Pending Tera (from 'has' line) for: {}", pokemonName);
            }
            return;
        }

        // A line with only a type after a pending Pokemon completes the Tera. If no type is found,
        // the Pokemon keeps waiting.
        if (pendingTeraPokemon != null && (lower.contains("-type") || lower.contains(" type"))) {
            String teraType = extractTeraType(text);
            if (teraType != null) {
                terastallized.put(pendingTeraPokemon.toLowerCase(), teraType);
                LOGGER.debug("[BattleMessageSubscriber] {} terastallized to {} type! (from type-only line)",
                    pendingTeraPokemon, teraType);
                pendingTeraPokemon = null;
            }
        }

        // A move line means the announcement ended without a type, so the pending name is dropped.
        if (pendingTeraPokemon != null && lower.contains("used")) {
            LOGGER.debug("[BattleMessageSubscriber] Clearing pending Tera for {} (interrupted by move usage)", pendingTeraPokemon);
            pendingTeraPokemon = null;
        }
    }

    private static String extractTeraType(String text) {
        String lower = text.toLowerCase();

        // Type words are only read from Tera lines or while a Tera is pending, so unrelated type
        // mentions are ignored.
        if (!lower.contains("terastalliz") && pendingTeraPokemon == null) {
            return null;
        }

        // Stellar is tried first, and the first type in this order wins. It matches "<type>-type",
        // "<type> type" or "the <type>".
        String[] types = {"stellar", "normal", "fire", "water", "electric", "grass",
                         "ice", "fighting", "poison", "ground", "flying", "psychic",
                         "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy"};

        for (String type : types) {
            if (lower.contains(type + "-type") || lower.contains(type + " type") ||
                lower.contains("the " + type)) {
                return type.substring(0, 1).toUpperCase() + type.substring(1);
            }
        }

        return null;
    }

    private static void parseSoak(String text) {
        String lower = text.toLowerCase();
        // A bare "type!" is the last line of a three-part Soak message.
        if (lower.equals("type!") && pendingSoakPokemon != null) {
            soaked.put(pendingSoakPokemon.toLowerCase(), true);
            LOGGER.debug("[BattleMessageSubscriber] {} was soaked (now pure Water type)! (3-line)", pendingSoakPokemon);
            pendingSoakPokemon = null;
            return;
        }
        // "transformed into the water" without "type" is the middle of a split Soak. The name
        // comes from the text before it, or else from the last remembered target.
        if (lower.contains("transformed into the water") && !lower.contains("type")) {
            int idx = lower.indexOf("transformed into");
            if (idx > 0) {
                String beforeTransformed = text.substring(0, idx).trim();
                String pokemonName = extractPokemonNameFromPrefix(beforeTransformed);
                if (pokemonName != null && !pokemonName.isEmpty()) {
                    pendingSoakPokemon = pokemonName;
                    LOGGER.debug("[BattleMessageSubscriber] Pending Soak (3-line) for: {}", pokemonName);
                }
            } else if (pendingSoakTarget != null) {
                pendingSoakPokemon = pendingSoakTarget;
                LOGGER.debug("[BattleMessageSubscriber] Pending Soak (3-line from target) for: {}", pendingSoakPokemon);
            }
            return;
        }
        if (lower.contains("the water type") && pendingSoakPokemon != null) {
            soaked.put(pendingSoakPokemon.toLowerCase(), true);
            LOGGER.debug("[BattleMessageSubscriber] {} was soaked (now pure Water type)!", pendingSoakPokemon);
            pendingSoakPokemon = null;
            return;
        }
        // Any other "transformed into" line without Water wording starts a pending Soak for the
        // named Pokemon.
        if (lower.contains("transformed into") && !lower.contains("the water type") && !lower.contains("the water")) {
            int idx = lower.indexOf("transformed into");
            if (idx > 0) {
                String beforeTransformed = text.substring(0, idx).trim();
                String pokemonName = extractPokemonNameFromPrefix(beforeTransformed);
                if (pokemonName != null && !pokemonName.isEmpty()) {
                    pendingSoakPokemon = pokemonName;
                    LOGGER.debug("[BattleMessageSubscriber] Pending Soak for: {}", pokemonName);
                }
            }
            return;
        }
        // A complete one-line Soak with nothing pending sets the flag directly from the text
        // before the phrase.
        if (lower.contains("transformed into the water type")) {
            int idx = lower.indexOf("transformed into the water type");
            if (idx > 0) {
                String beforeTransformed = text.substring(0, idx).trim();
                String pokemonName = extractPokemonNameFromPrefix(beforeTransformed);
                if (pokemonName != null && !pokemonName.isEmpty()) {
                    soaked.put(pokemonName.toLowerCase(), true);
                    LOGGER.debug("[BattleMessageSubscriber] {} was soaked (now pure Water type)!", pokemonName);
                }
            }
        }
        // Any other owner-prefixed line that is not about moves, types or fainting becomes the
        // candidate target for a later Soak line.
        if (text.contains("'s ") && !lower.contains("transformed") && !lower.contains("used") &&
            !lower.contains("type") && !lower.contains("fainted")) {
            String pokemonName = extractPokemonNameFromPrefix(text);
            if (pokemonName != null && !pokemonName.isEmpty()) {
                pendingSoakTarget = pokemonName;
            }
        }
    }

    private static String extractPokemonNameFromPrefix(String prefix) {
        String pokemonName = prefix;
        // The "The opposing " and "Wild " prefixes are dropped, then everything up to the last "'s
        // ".
        if (pokemonName.startsWith("The opposing ")) {
            pokemonName = pokemonName.substring("The opposing ".length());
        } else if (pokemonName.startsWith("Wild ")) {
            pokemonName = pokemonName.substring("Wild ".length());
        }
        if (pokemonName.contains("'s ")) {
            int apostropheIdx = pokemonName.lastIndexOf("'s ");
            pokemonName = pokemonName.substring(apostropheIdx + 3);
        }
        return pokemonName.trim();
    }

    /**
     * Check if a Pokemon is soaked, looking up only this specific side's entry.
     */
    public static boolean isSoaked(String side, String pokemonName) {
        if (pokemonName == null) return false;
        // Without a side, the sided overload returns false rather than searching.
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        return soaked.containsKey(sidedKey);
    }

    /**
     * Check if a Pokemon is soaked, checking unsided key and both sides.
     */
    public static boolean isSoaked(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        // This checks the bare name, then both sided keys.
        if (soaked.containsKey(lower)) return true;
        if (soaked.containsKey(makeSidedKey("player", lower))) return true;
        if (soaked.containsKey(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    private static void parseBurnUp(String text) {
        String lower = text.toLowerCase();

        if (lower.contains("used burn up")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pendingBurnUpPokemon = pokemonName;
                LOGGER.debug("[BattleMessageSubscriber] Burn Up used by: {}", pokemonName);
            }
            return;
        }

        // "???" together with "type!" is the type-loss line that follows Burn Up.
        if (lower.contains("???") && lower.contains("type!") && pendingBurnUpPokemon != null) {
            burnedUp.put(pendingBurnUpPokemon.toLowerCase(), true);
            LOGGER.debug("[BattleMessageSubscriber] {} used Burn Up and lost Fire type!", pendingBurnUpPokemon);
            pendingBurnUpPokemon = null;
            return;
        }

        // The name is all the text before the phrase, with one trailing "'s" removed. Any owner
        // prefix stays in the key.
        if (lower.contains("burned itself out")) {
            int idx = lower.indexOf("burned itself out");
            if (idx > 0) {
                String pokemonName = text.substring(0, idx).trim();
                if (pokemonName.endsWith("'s")) {
                    pokemonName = pokemonName.substring(0, pokemonName.length() - 2);
                }
                burnedUp.put(pokemonName.toLowerCase(), true);
                LOGGER.debug("[BattleMessageSubscriber] {} used Burn Up and lost Fire type!", pokemonName);
            }
            return;
        }
    }

    private static void parseDoubleShock(String text) {
        String lower = text.toLowerCase();

        if (lower.contains("used double shock")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pendingDoubleShockPokemon = pokemonName;
                LOGGER.debug("[BattleMessageSubscriber] Double Shock used by: {}", pokemonName);
            }
            return;
        }

        if (lower.contains("???") && lower.contains("type!") && pendingDoubleShockPokemon != null) {
            doubleShocked.put(pendingDoubleShockPokemon.toLowerCase(), true);
            LOGGER.debug("[BattleMessageSubscriber] {} used Double Shock and lost Electric type!", pendingDoubleShockPokemon);
            pendingDoubleShockPokemon = null;
            return;
        }
    }

    /**
     * Check if a Pokemon has used Double Shock, looking up only this specific side's entry.
     */
    public static boolean hasDoubleShocked(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        return doubleShocked.containsKey(sidedKey);
    }

    /**
     * Check if a Pokemon has used Double Shock, checking unsided key and both sides.
     */
    public static boolean hasDoubleShocked(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (doubleShocked.containsKey(lower)) return true;
        if (doubleShocked.containsKey(makeSidedKey("player", lower))) return true;
        if (doubleShocked.containsKey(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    private static void parseMeloettaFormChange(String text) {
        String lower = text.toLowerCase();

        if (lower.contains("used relic song")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null && pokemonName.toLowerCase().contains("meloetta")) {
                pendingMeloettaFormPokemon = pokemonName;
                LOGGER.debug("[BattleMessageSubscriber] Relic Song used by Meloetta: {}", pokemonName);
            }
            return;
        }

        // Text carrying pieces of an untranslated temporary-form-end key means Relic Song's form
        // ended. Every Pirouette entry is removed on both sides.
        if (lower.contains("formechange.defaul") || lower.contains("t.temporary.end") ||
            lower.contains("formechange.default.temporary.end")) {
            meloettaForm.entrySet().removeIf(entry -> entry.getValue().equals("pirouette"));
            LOGGER.debug("[BattleMessageSubscriber] Meloetta reverted to Aria form (Normal/Psychic) - temporary form ended");
            pendingMeloettaFormPokemon = null;
            return;
        }

        // "transformed into its" without "form" is the first half of the form message, and it only
        // records which Meloetta is changing.
        if (lower.contains("transformed into its") && !lower.contains("form")) {
            if (pendingMeloettaFormPokemon == null) {
                String pokemonName = extractPokemonName(text);
                if (pokemonName != null && pokemonName.toLowerCase().contains("meloetta")) {
                    pendingMeloettaFormPokemon = pokemonName;
                    LOGGER.debug("[BattleMessageSubscriber] Meloetta transforming (from combined text): {}", pokemonName);
                }
            }
            return;
        }

        // The form goes to the Meloetta pending from a Relic Song line, else to the name in this
        // line, else to a shared "meloetta" entry.
        if (lower.contains("pirouette form")) {
            String pokemonName = pendingMeloettaFormPokemon;
            if (pokemonName == null) {
                pokemonName = extractPokemonName(text);
            }
            if (pokemonName != null) {
                meloettaForm.put(pokemonName.toLowerCase(), "pirouette");
                LOGGER.debug("[BattleMessageSubscriber] Meloetta transformed to Pirouette form (Normal/Fighting): {}", pokemonName);
            } else {
                meloettaForm.put("meloetta", "pirouette");
                LOGGER.debug("[BattleMessageSubscriber] Meloetta transformed to Pirouette form (Normal/Fighting)");
            }
            pendingMeloettaFormPokemon = null;
            return;
        }

        if (lower.contains("aria form")) {
            String pokemonName = pendingMeloettaFormPokemon;
            if (pokemonName == null) {
                pokemonName = extractPokemonName(text);
            }
            if (pokemonName != null) {
                meloettaForm.put(pokemonName.toLowerCase(), "aria");
                LOGGER.debug("[BattleMessageSubscriber] Meloetta transformed to Aria form (Normal/Psychic): {}", pokemonName);
            } else {
                meloettaForm.put("meloetta", "aria");
                LOGGER.debug("[BattleMessageSubscriber] Meloetta transformed to Aria form (Normal/Psychic)");
            }
            pendingMeloettaFormPokemon = null;
            return;
        }
    }

    /**
     * Get Meloetta's current form by Pokemon name
     */
    public static String getMeloettaForm(String pokemonName) {
        if (pokemonName == null)
            return null;

        // Check for specific form first
        String form = meloettaForm.get(pokemonName.toLowerCase());
        if (form != null)
            return form;

        // Fallback to generic "meloetta" entry
        return meloettaForm.get("meloetta");
    }

    /**
     * Get Meloetta's current form for a specific side
     * Handles side-prefixed keys, falling back to the unsided lookup
     */
    public static String getMeloettaForm(String side, String pokemonName) {
        if (pokemonName == null)
            return null;
        if (side == null || side.isEmpty()) {
            return getMeloettaForm(pokemonName);
        }

        String sidedKey = makeSidedKey(side, pokemonName);
        String form = meloettaForm.get(sidedKey);
        if (form != null)
            return form;

        return getMeloettaForm(pokemonName);
    }

    private static void parseTypeTransformation(String text) {
        String lower = text.toLowerCase();

        if (pendingTransformTypePokemon != null) {
            // A pending Pokemon and a pending type from a split line are joined when the closing
            // "type!" arrives.
            if (pendingTransformTypeName != null && lower.contains("type!")) {
                setTransformedType(pendingTransformTypePokemon, pendingTransformTypeName);
                LOGGER.debug("[BattleMessageSubscriber] {} transformed into {} type! [from split line with pending type]",
                        pendingTransformTypePokemon, pendingTransformTypeName);
                pendingTransformTypePokemon = null;
                pendingTransformTypeName = null;
                return;
            }

            for (String type : ALL_TYPES) {
                if (lower.contains(type.toLowerCase() + " type") || lower.contains(type.toLowerCase() + "type")) {
                    setTransformedType(pendingTransformTypePokemon, type);
                    LOGGER.debug("[BattleMessageSubscriber] {} transformed into {} type! [from continuation]",
                            pendingTransformTypePokemon, type);
                    pendingTransformTypePokemon = null;
                    pendingTransformTypeName = null;
                    return;
                }
            }

            // A line ending with a type name is the first half of a split, and the type is held
            // until the "type!" line.
            for (String type : ALL_TYPES) {
                if (lower.endsWith(type.toLowerCase()) || lower.endsWith(type.toLowerCase() + " ")) {
                    pendingTransformTypeName = type;
                    LOGGER.debug(
                            "[BattleMessageSubscriber] Partial type transform - found type {} at end of line, saving for continuation",
                            type);
                    return;
                }
            }

            if (lower.trim().equals("type!") || lower.contains("type!")) {
                LOGGER.debug("[BattleMessageSubscriber] Got 'type!' continuation but couldn't find type name");
            }
        }

        // "... transformed into" at the end of a line starts the split pattern. The name is taken
        // from before it, without the owner prefix.
        if (lower.endsWith("transformed into") && !lower.contains("type")) {
            int idx = lower.indexOf("transformed into");
            if (idx > 0) {
                String pokemonPart = text.substring(0, idx).trim();
                if (pokemonPart.contains("'s ")) {
                    pokemonPart = pokemonPart.substring(pokemonPart.lastIndexOf("'s ") + 3);
                }
                String pokemonName = pokemonPart.trim();
                if (!pokemonName.isEmpty()) {
                    pendingTransformTypePokemon = pokemonName;
                    LOGGER.debug("[BattleMessageSubscriber] Pending type transform (Magic Powder pattern) for: {}",
                            pokemonName);
                    return;
                }
            }
        }

        // A second line of the form "the <type> type!" completes the split started by a line
        // ending in "transformed into".
        if (pendingTransformTypePokemon != null && lower.startsWith("the ") && lower.contains("type!")) {
            for (String type : ALL_TYPES) {
                if (lower.contains("the " + type.toLowerCase() + " type")) {
                    setTransformedType(pendingTransformTypePokemon, type);
                    LOGGER.debug("[BattleMessageSubscriber] {} transformed into {} type! [Magic Powder pattern]",
                            pendingTransformTypePokemon, type);
                    pendingTransformTypePokemon = null;
                    return;
                }
            }
        }

        if (pendingTransformTypePokemon != null && lower.contains("type!") && !lower.contains("transformed")) {
            for (String type : ALL_TYPES) {
                if (lower.startsWith(type.toLowerCase() + " type") ||
                        lower.equals(type.toLowerCase() + " type!") ||
                        lower.contains(type.toLowerCase() + " type!")) {
                    setTransformedType(pendingTransformTypePokemon, type);
                    LOGGER.debug("[BattleMessageSubscriber] {} transformed into {} type! [3-line pattern]",
                            pendingTransformTypePokemon, type);
                    pendingTransformTypePokemon = null;
                    pendingTransformTypeName = null;
                    return;
                }
            }
        }

        // This handles whole or partly split "transformed into the" lines. The name falls back to
        // the pending one when the line starts with the phrase.
        if (lower.contains("transformed into the")) {
            int idx = lower.indexOf("transformed into the");

            String pokemonName = null;

            if (idx > 0) {
                String pokemonPart = text.substring(0, idx).trim();

                if (pokemonPart.contains("'s ")) {
                    pokemonPart = pokemonPart.substring(pokemonPart.lastIndexOf("'s ") + 3);
                }
                pokemonName = pokemonPart.trim();
            }

            if (pokemonName == null || pokemonName.isEmpty()) {
                if (pendingTransformTypePokemon != null) {
                    pokemonName = pendingTransformTypePokemon;
                    LOGGER.debug("[BattleMessageSubscriber] Using pending Pokemon name for transform: {}", pokemonName);
                }
            }

            // idx may be 0 here when the phrase starts the line. The text after it is searched for
            // the type.
            String afterTransform = text.substring(idx + "transformed into the".length()).trim();
            String afterTransformLower = afterTransform.toLowerCase();

            for (String type : ALL_TYPES) {
                if ((afterTransformLower.contains(type.toLowerCase() + " type") ||
                        afterTransformLower.contains(type.toLowerCase() + "type"))) {

                    if (pokemonName != null && !pokemonName.isEmpty()) {
                        setTransformedType(pokemonName, type);
                        LOGGER.debug("[BattleMessageSubscriber] {} transformed into {} type! (Protean/Libero)",
                                pokemonName, type);
                        pendingTransformTypePokemon = null;
                        pendingTransformTypeName = null;
                        return;
                    }
                }
            }

            for (String type : ALL_TYPES) {
                if (afterTransformLower.endsWith(type.toLowerCase()) ||
                        afterTransformLower.equals(type.toLowerCase())) {
                    if (pokemonName != null && !pokemonName.isEmpty()) {
                        pendingTransformTypePokemon = pokemonName;
                        pendingTransformTypeName = type;
                        LOGGER.debug(
                                "[BattleMessageSubscriber] Split type transform - Pokemon: {}, Type: {} (waiting for 'type!' line)",
                                pokemonName, type);
                        return;
                    }
                }
            }

            if (pokemonName != null && !pokemonName.isEmpty()) {
                pendingTransformTypePokemon = pokemonName;
                LOGGER.debug("[BattleMessageSubscriber] Pending type transform for: {}", pokemonName);
            }
        }

        // A single-word owner line becomes the candidate Pokemon for a transform announced on the
        // following lines.
        if (lower.contains("'s ") && !lower.contains(" used ") &&
                !lower.contains("transformed") && !lower.contains("type")) {
            String pokemonPart = text.trim();
            if (pokemonPart.contains("'s ")) {
                pokemonPart = pokemonPart.substring(pokemonPart.lastIndexOf("'s ") + 3);
            }
            if (!pokemonPart.isEmpty() && !pokemonPart.contains(" ")) {
                pendingTransformTypePokemon = pokemonPart.trim();
                LOGGER.debug("[BattleMessageSubscriber] Potential type transform Pokemon from name line: {}",
                        pendingTransformTypePokemon);
            }
        }
    }

    private static void setTransformedType(String pokemonName, String type) {
        if (pokemonName == null || type == null)
            return;

        // Types set here are stored under the bare lowercased name, which the sided
        // getTransformedType does not read.
        String key = pokemonName.toLowerCase();
        // A new type replaces Soak and Burn Up under the same key, since those record type changes
        // too.
        soaked.remove(key);
        burnedUp.remove(key);

        transformedTypes.put(key, type);
        LOGGER.debug("[BattleMessageSubscriber] Set {} transformed type to {}", pokemonName, type);
    }

    /**
     * The sided lookup has no fallback, and a null or empty side returns null.
     */
    public static String getTransformedType(String side, String pokemonName) {
        if (pokemonName == null)
            return null;

        String lower = pokemonName.toLowerCase();
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, lower);
            String result = transformedTypes.get(sidedKey);
            if (result != null) {
                LOGGER.debug("[BattleMessageSubscriber] getTransformedType found '{}' for key '{}'", result, sidedKey);
            }
            return result;
        }

        return null;
    }

    /**
     * This tries the bare name, then player, then opponent, so the player's entry wins when both
     * sides are stored.
     */
    public static String getTransformedType(String pokemonName) {
        if (pokemonName == null)
            return null;

        String lower = pokemonName.toLowerCase();

        String result = transformedTypes.get(lower);
        if (result != null)
            return result;

        result = transformedTypes.get(makeSidedKey("player", lower));
        if (result != null)
            return result;

        result = transformedTypes.get(makeSidedKey("opponent", lower));
        if (result != null)
            return result;

        if (!transformedTypes.isEmpty()) {
            LOGGER.debug("[BattleMessageSubscriber] getTransformedType lookup for '{}' failed. Available keys: {}",
                    lower, transformedTypes.keySet());
        }

        return null;
    }

    private static void parseAddedType(String text) {
        String lower = text.toLowerCase();

        // While a type is pending, the next line is taken as the Pokemon's name, with "!" and the
        // owner prefix removed.
        if (pendingAddedType != null) {
            String pokemonName = text.trim();

            if (pokemonName.endsWith("!")) {
                pokemonName = pokemonName.substring(0, pokemonName.length() - 1).trim();
            }
            if (pokemonName.contains("'s ")) {
                pokemonName = pokemonName.substring(pokemonName.lastIndexOf("'s ") + 3).trim();
            }
            if (!pokemonName.isEmpty()) {
                addedTypes.put(pokemonName.toLowerCase(), pendingAddedType);
                LOGGER.debug("[BattleMessageSubscriber] {} had {} type added! [from continuation]",
                        pokemonName, pendingAddedType);
                pendingAddedType = null;
                return;
            }
        }

        if (lower.contains("type was added to")) {
            int idx = lower.indexOf("type was added to");

            if (idx > 0) {
                String beforeType = text.substring(0, idx).trim();

                for (String type : ALL_TYPES) {
                    // The word before "type was added to" must be exactly a type name. "Ghost type
                    // was added to Trainer's Sharpedo!" stores Ghost under "sharpedo".
                    if (beforeType.equalsIgnoreCase(type)) {
                        String afterTo = text.substring(idx + "type was added to".length()).trim();

                        // A line cut off before its "!" leaves the type pending for the next line.
                        if (!afterTo.isEmpty() && afterTo.endsWith("!")) {
                            String pokemonName = afterTo.substring(0, afterTo.length() - 1).trim();
                            if (pokemonName.contains("'s ")) {
                                pokemonName = pokemonName.substring(pokemonName.lastIndexOf("'s ") + 3).trim();
                            }
                            addedTypes.put(pokemonName.toLowerCase(), type);
                            LOGGER.debug("[BattleMessageSubscriber] {} had {} type added!", pokemonName, type);
                        } else {
                            pendingAddedType = type;
                            LOGGER.debug("[BattleMessageSubscriber] Pending added type: {}", type);
                        }
                        return;
                    }
                }
            }
        }
    }

    public static String getAddedType(String side, String pokemonName) {
        if (pokemonName == null)
            return null;

        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            return addedTypes.get(sidedKey);
        }

        return null;
    }

    public static String getAddedType(String pokemonName) {
        if (pokemonName == null)
            return null;

        String lower = pokemonName.toLowerCase();

        String result = addedTypes.get(lower);
        if (result != null)
            return result;

        result = addedTypes.get(makeSidedKey("player", lower));
        if (result != null)
            return result;

        return addedTypes.get(makeSidedKey("opponent", lower));
    }

    private static void parseReflectType(String text) {
        String lower = text.toLowerCase();

        if (pendingReflectTypePokemon != null && lower.contains("'s type!")) {
            int idx = lower.indexOf("'s type!");
            if (idx > 0) {
                String targetName = text.substring(0, idx).trim();
                if (targetName.contains("'s ")) {
                    targetName = targetName.substring(targetName.lastIndexOf("'s ") + 3);
                }
                if (!targetName.isEmpty()) {
                    pendingReflectTypeTarget = targetName;
                    List<String> copiedTypes = new ArrayList<>();
                    // The copied type is not resolved here. The entry records the target's name
                    // after a "REFLECT:" tag, which getReflectTypeTarget strips.
                    copiedTypes.add("REFLECT:" + targetName);

                    reflectTypes.put(pendingReflectTypePokemon.toLowerCase(), copiedTypes);
                    LOGGER.debug("[BattleMessageSubscriber] {} copied {}'s type with Reflect Type! [from continuation]",
                            pendingReflectTypePokemon, targetName);
                    pendingReflectTypePokemon = null;
                    pendingReflectTypeTarget = null;
                    return;
                }
            }
        }

        if (lower.contains("type became the same as")) {
            int idx = lower.indexOf("type became the same as");
            if (idx > 0) {
                String beforePart = text.substring(0, idx).trim();
                // "Sharpedo's type became the same as Greninja's type!" gives the user "Sharpedo"
                // and the target "Greninja".
                if (beforePart.endsWith("'s")) {
                    beforePart = beforePart.substring(0, beforePart.length() - 2).trim();
                }
                String pokemonName = beforePart;
                if (pokemonName.contains("'s ")) {
                    pokemonName = pokemonName.substring(pokemonName.lastIndexOf("'s ") + 3);
                }
                if (!pokemonName.isEmpty()) {
                    String afterAs = text.substring(idx + "type became the same as".length()).trim();
                    if (afterAs.contains("'s type!")) {
                        int targetIdx = afterAs.indexOf("'s type!");
                        String targetName = afterAs.substring(0, targetIdx).trim();

                        List<String> copiedTypes = new ArrayList<>();
                        copiedTypes.add("REFLECT:" + targetName);
                        reflectTypes.put(pokemonName.toLowerCase(), copiedTypes);
                        LOGGER.debug("[BattleMessageSubscriber] {} copied {}'s type with Reflect Type!",
                                pokemonName, targetName);
                    } else {
                        pendingReflectTypePokemon = pokemonName;
                        LOGGER.debug("[BattleMessageSubscriber] Pending Reflect Type for: {}", pokemonName);
                    }
                }
            }
        }
    }

    public static String getReflectTypeTarget(String pokemonName) {
        if (pokemonName == null)
            return null;

        List<String> types = reflectTypes.get(pokemonName.toLowerCase());
        if (types != null && !types.isEmpty()) {
            String first = types.get(0);
            if (first.startsWith("REFLECT:")) {
                // 8 is the length of "REFLECT:".
                return first.substring(8);
            }
        }

        return null;
    }

    public static boolean hasBurnedUp(String side, String pokemonName) {
        if (pokemonName == null)
            return false;
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            return burnedUp.containsKey(sidedKey);
        }

        return false;
    }

    public static boolean hasBurnedUp(String pokemonName) {
        if (pokemonName == null)
            return false;
        String lower = pokemonName.toLowerCase();

        if (burnedUp.containsKey(lower))
            return true;
        if (burnedUp.containsKey(makeSidedKey("player", lower)))
            return true;
        if (burnedUp.containsKey(makeSidedKey("opponent", lower)))
            return true;

        if (!burnedUp.isEmpty()) {
            LOGGER.debug("[BattleMessageSubscriber] hasBurnedUp('{}') = false, burnedUp keys: {}", lower,
                    burnedUp.keySet());
        }

        return false;
    }

    private static void parseRoost(String text) {
        String lower = text.toLowerCase();

        if (lower.contains("loses flying type this turn")) {

            int idx = lower.indexOf("loses flying type");
            if (idx > 0) {
                String beforeLoses = text.substring(0, idx).trim();

                // A leading "(" from a bracketed note is dropped before the name is read.
                if (beforeLoses.startsWith("(")) {
                    beforeLoses = beforeLoses.substring(1);
                }

                String pokemonName = extractPokemonNameFromPrefix(beforeLoses);
                if (pokemonName != null && !pokemonName.isEmpty()) {
                    // This is stored under the bare name with the current lastTurnNumber, so the
                    // sided isRoosted does not see it.
                    roosted.put(pokemonName.toLowerCase(), lastTurnNumber);
                    LOGGER.debug("[BattleMessageSubscriber] {} used Roost (loses Flying type for turn {})",
                            pokemonName, lastTurnNumber);
                }
            }
        }
    }

    public static boolean isRoosted(String side, String pokemonName) {
        if (pokemonName == null)
            return false;
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Integer roostTurn = roosted.get(sidedKey);

            // This is true only on the turn Roost was recorded, because the stored turn is
            // compared with lastTurnNumber.
            return roostTurn != null && roostTurn == lastTurnNumber;
        }

        return false;
    }

    public static boolean isRoosted(String pokemonName) {
        if (pokemonName == null)
            return false;
        String lower = pokemonName.toLowerCase();

        Integer roostTurn = roosted.get(lower);
        if (roostTurn != null && roostTurn == lastTurnNumber)
            return true;

        roostTurn = roosted.get(makeSidedKey("player", lower));
        if (roostTurn != null && roostTurn == lastTurnNumber)
            return true;

        roostTurn = roosted.get(makeSidedKey("opponent", lower));
        return roostTurn != null && roostTurn == lastTurnNumber;
    }

    private static List<String> getMegaFormTypes(String pokemonName, String megaForm) {
        String lower = pokemonName.toLowerCase();

        // Species are matched by substring, so any id containing the name, forms included, gets
        // these types.
        if (lower.contains("charizard") && "x".equals(megaForm)) {
            return Arrays.asList("Fire", "Dragon");
        }
        if (lower.contains("charizard") && "y".equals(megaForm)) {
            return Arrays.asList("Fire", "Flying");
        }
        // Charizard without a known X/Y form gets no types rather than a guess, and the caller
        // then stores an empty list.
        if (lower.contains("charizard")) {
            return null;
        }

        if (lower.contains("mewtwo") && "x".equals(megaForm)) {
            return Arrays.asList("Psychic", "Fighting");
        }
        if (lower.contains("mewtwo") && "y".equals(megaForm)) {
            return Arrays.asList("Psychic");
        }

        // The species below have a single mega form, so the form argument is not consulted.
        if (lower.contains("ampharos")) {
            return Arrays.asList("Electric", "Dragon");
        }
        if (lower.contains("aggron")) {
            return Arrays.asList("Steel");
        }
        if (lower.contains("altaria")) {
            return Arrays.asList("Dragon", "Fairy");
        }
        if (lower.contains("lopunny")) {
            return Arrays.asList("Normal", "Fighting");
        }
        if (lower.contains("gyarados")) {
            return Arrays.asList("Water", "Dark");
        }
        if (lower.contains("sceptile")) {
            return Arrays.asList("Grass", "Dragon");
        }
        if (lower.contains("pinsir")) {
            return Arrays.asList("Bug", "Flying");
        }
        if (lower.contains("audino")) {
            return Arrays.asList("Normal", "Fairy");
        }

        return null;
    }

    public static List<String> getMegaTypes(String pokemonName) {
        if (pokemonName == null)
            return null;

        String lower = pokemonName.toLowerCase();
        List<String> types = megaEvolved.get(lower);
        // This tries the unsided key first. getOrDefault then returns the player entry if present,
        // else the opponent entry, else null.
        return types != null ? types : megaEvolved.getOrDefault("player_" + lower, megaEvolved.get("opponent_" + lower));
    }

    public static List<String> getMegaTypes(String side, String pokemonName) {
        if (pokemonName == null)
            return null;

        String nameLower = pokemonName.toLowerCase(Locale.ROOT);

        if (side != null && !side.isEmpty()) {
            // The key has the same "side_name" form that makeSidedKey produces, with no unsided
            // fallback.
            String sidedKey = side.toLowerCase(Locale.ROOT) + "_" + nameLower;
            return megaEvolved.get(sidedKey);
        }

        return null;
    }

    public static boolean isMegaEvolved(String pokemonName) {
        if (pokemonName == null)
            return false;
        String queryKey = pokemonName.toLowerCase();
        boolean result = megaEvolved.containsKey(queryKey);

        // This tries the unsided key, then either sided key.
        if (!result) {
            result = megaEvolved.containsKey("player_" + queryKey) ||
                    megaEvolved.containsKey("opponent_" + queryKey);
        }

        return result;
    }

    public static boolean isMegaEvolved(String side, String pokemonName) {
        if (pokemonName == null)
            return false;

        String nameLower = pokemonName.toLowerCase(Locale.ROOT);

        if (side != null && !side.isEmpty()) {
            String sidedKey = side.toLowerCase(Locale.ROOT) + "_" + nameLower;
            return megaEvolved.containsKey(sidedKey);
        }

        return false;
    }

    private static String extractPokemonNameFromMessage(String text, String action) {
        String lower = text.toLowerCase();
        int actionIdx = lower.indexOf(action);

        // An action that is absent or at index 0 gives null, since no name can precede it.
        if (actionIdx <= 0) {
            LOGGER.debug("[extractPokemonNameFromMessage] Action '{}' not found in text: '{}'", action, text);
            return null;
        }

        String beforeAction = text.substring(0, actionIdx).trim();

        LOGGER.debug("[extractPokemonNameFromMessage] Before action: '{}'", beforeAction);

        if (beforeAction.startsWith("The opposing ")) {
            beforeAction = beforeAction.substring("The opposing ".length());
        } else if (beforeAction.startsWith("Wild ")) {
            beforeAction = beforeAction.substring("Wild ".length());
        }

        if (beforeAction.contains("'s ")) {
            int lastApostrophe = beforeAction.lastIndexOf("'s ");
            beforeAction = beforeAction.substring(lastApostrophe + 3);
        }

        String result = beforeAction.trim();
        LOGGER.debug("[extractPokemonNameFromMessage] Extracted name: '{}'", result);
        return result;
    }

    // =====================================================================
    // BATTLE START METHODS
    // =====================================================================

    /**
     * Checks the player's team for the weather rock item.
     * If found, sets hasWeatherRock flag to true (extends weather to 8 turns).
     */
    private static void checkPlayerWeatherRock(Object battle) {
        try {
            var getSide1Method = battle.getClass().getMethod("getSide1");
            var getSide2Method = battle.getClass().getMethod("getSide2");
            Object side1 = getSide1Method.invoke(battle);
            Object side2 = getSide2Method.invoke(battle);

            // Find which side is the player's
            var getFirstUnansweredRequestMethod = battle.getClass().getMethod("getFirstUnansweredRequest");
            // The player's side is the one whose actors include the actor of the active Pokemon in
            // the first unanswered request. Without that request, side1 is assumed.
            Object clientPlayer = getFirstUnansweredRequestMethod.invoke(battle);
            Object playerSide = side1; // Default
            if (clientPlayer != null) {
                try {
                    var getActivePokemonMethod = clientPlayer.getClass().getMethod("getActivePokemon");
                    Object activePokemon = getActivePokemonMethod.invoke(clientPlayer);
                    if (activePokemon != null) {
                        var getActorMethod = activePokemon.getClass().getMethod("getActor");
                        Object playerActor = getActorMethod.invoke(activePokemon);

                        // Determine which side contains this actor
                        var getActorsMethod1 = side1.getClass().getMethod("getActors");
                        Object side1Actors = getActorsMethod1.invoke(side1);
                        if (side1Actors instanceof Iterable) {
                            boolean playerIsSide1 = false;
                            for (Object actor : (Iterable<?>) side1Actors) {
                                // Actors are compared by identity, since both come from the same
                                // battle object.
                                if (actor == playerActor) {
                                    playerIsSide1 = true;
                                    break;
                                }
                            }
                            playerSide = playerIsSide1 ? side1 : side2;
                        }
                    }
                } catch (Exception e) {
                    // Fall through, use side1 as default
                }
            }

            // Now check the player's team for the weather rock
            var getActorsMethod = playerSide.getClass().getMethod("getActors");
            Object actors = getActorsMethod.invoke(playerSide);
            
            if (actors instanceof Iterable) {
                for (Object actor : (Iterable<?>) actors) {
                    try {
                        var getPokemonMethod = actor.getClass().getMethod("getPokemon");
                        Object pokemonList = getPokemonMethod.invoke(actor);
                        
                        if (pokemonList instanceof Iterable) {
                            for (Object pokemon : (Iterable<?>) pokemonList) {
                                // Check if this Pokemon holds the weather rock
                                if (checkPokemonHeldItemForRock(pokemon)) {
                                    // The first rock found sets the flag for the whole battle, and
                                    // any non-primal weather then lasts 8 turns.
                                    hasWeatherRock = true;
                                    LOGGER.debug("[BattleMessageSubscriber] Weather rock detected on player's team! Weather will last 8 turns.");
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.debug("[BattleMessageSubscriber] Error checking actor Pokemon: {}", e.getMessage());
                    }
                }
            }
            
            LOGGER.debug("[BattleMessageSubscriber] No weather rock found on player's team.");
        } catch (Exception e) {
            LOGGER.debug("[BattleMessageSubscriber] Error checking for weather rock: {}", e.getMessage());
        }
    }

    /**
     * Checks if a Pokemon is holding the weather rock item.
     */
    private static boolean checkPokemonHeldItemForRock(Object pokemon) {
        try {
            // Try various method names to get the held item
            String[] heldItemMethods = {"getHeldItem", "heldItem", "getItem", "item"};
            
            // Accessor names are tried in turn. Only missing members are skipped; any other
            // failure ends the whole search with false through the outer catch.
            for (String methodName : heldItemMethods) {
                try {
                    var method = pokemon.getClass().getMethod(methodName);
                    Object heldItem = method.invoke(pokemon);
                    
                    if (heldItem != null && isWeatherRock(heldItem)) {
                        return true;
                    }
                } catch (NoSuchMethodException e) {
                    // Continue to next method name
                }
            }
            
            // Also try field access
            String[] fieldNames = {"heldItem", "item", "heldItemStack"};
            for (String fieldName : fieldNames) {
                try {
                    // getDeclaredField only sees fields declared on the Pokemon's own class, not
                    // inherited ones.
                    var field = pokemon.getClass().getDeclaredField(fieldName);
                    field.setAccessible(true);
                    Object heldItem = field.get(pokemon);
                    
                    if (heldItem != null && isWeatherRock(heldItem)) {
                        return true;
                    }
                } catch (NoSuchFieldException e) {
                    // Continue to next field name
                }
            }
            
            // Try getting battle Pokemon
            try {
                // The Pokemon reached through getEffectedPokemon is checked with its own held-item
                // accessors.
                var getEffectedPokemonMethod = pokemon.getClass().getMethod("getEffectedPokemon");
                Object effectedPokemon = getEffectedPokemonMethod.invoke(pokemon);
                if (effectedPokemon != null) {
                    for (String methodName : new String[]{"getHeldItem", "heldItem"}) {
                        try {
                            var method = effectedPokemon.getClass().getMethod(methodName);
                            Object heldItem = method.invoke(effectedPokemon);
                            if (heldItem != null && isWeatherRock(heldItem)) {
                                return true;
                            }
                        } catch (NoSuchMethodException e) {
                            // Continue
                        }
                    }
                }
            } catch (NoSuchMethodException e) {
                // Method doesn't exist
            }
            
            return false;
        } catch (Exception e) {
            LOGGER.debug("[BattleMessageSubscriber] Error checking held item: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Checks if an item is a weather rock (Heat, Damp, Icy or Smooth Rock).
     * The weather rock gives 8 turns for the relevant weather condition.
     */
    private static boolean isWeatherRock(Object item) {
        try {
            // toString() is matched against the four rock ids with or without an underscore. The
            // name methods below are checked only for the underscore form.
            String itemString = item.toString().toLowerCase();
            
            // Check for rock IDs: Heat Rock, Damp Rock, Icy Rock, Smooth Rock
            if (itemString.contains("heat_rock") || itemString.contains("heatrock") ||
                itemString.contains("damp_rock") || itemString.contains("damprock") ||
                itemString.contains("icy_rock") || itemString.contains("icyrock") ||
                itemString.contains("smooth_rock") || itemString.contains("smoothrock")) {
                LOGGER.debug("[BattleMessageSubscriber] Found weather rock: {}", itemString);
                return true;
            }
            
            // Also try to get item name if toString doesn't match
            String[] nameMethods = {"getId", "getRegistryName", "getName", "name"};
            for (String methodName : nameMethods) {
                try {
                    var method = item.getClass().getMethod(methodName);
                    Object result = method.invoke(item);
                    if (result != null) {
                        String resultStr = result.toString().toLowerCase();
                        if (resultStr.contains("heat_rock") || resultStr.contains("damp_rock") ||
                            resultStr.contains("icy_rock") || resultStr.contains("smooth_rock")) {
                            LOGGER.debug("[BattleMessageSubscriber] Found weather rock via getId: {}", resultStr);
                            return true;
                        }
                    }
                } catch (NoSuchMethodException e) {
                    // Continue
                }
            }
            
            return false;
        } catch (Exception e) {
            LOGGER.debug("[BattleMessageSubscriber] Error checking if item is weather rock: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Sets the weather rock flag manually.
     * Call this with true if the player has a weather rock.
     * The weather will then persist for 8 turns instead of 5.
     */
    public static void setHasWeatherRock(boolean hasRock) {
        hasWeatherRock = hasRock;
    }

    /**
     * Checks the player's team for Light Clay item.
     * If found, sets hasLightClay flag to true (extends screens to 8 turns).
     */
    private static void checkPlayerLightClay(Object battle) {
        try {
            var getSide1Method = battle.getClass().getMethod("getSide1");
            var getSide2Method = battle.getClass().getMethod("getSide2");
            Object side1 = getSide1Method.invoke(battle);
            Object side2 = getSide2Method.invoke(battle);

            // Find which side is the player's
            var getFirstUnansweredRequestMethod = battle.getClass().getMethod("getFirstUnansweredRequest");
            Object clientPlayer = getFirstUnansweredRequestMethod.invoke(battle);
            Object playerSide = side1; // Default
            if (clientPlayer != null) {
                try {
                    var getActivePokemonMethod = clientPlayer.getClass().getMethod("getActivePokemon");
                    Object activePokemon = getActivePokemonMethod.invoke(clientPlayer);
                    if (activePokemon != null) {
                        var getActorMethod = activePokemon.getClass().getMethod("getActor");
                        Object playerActor = getActorMethod.invoke(activePokemon);

                        // Determine which side contains this actor
                        var getActorsMethod1 = side1.getClass().getMethod("getActors");
                        Object side1Actors = getActorsMethod1.invoke(side1);
                        if (side1Actors instanceof Iterable) {
                            boolean playerIsSide1 = false;
                            for (Object actor : (Iterable<?>) side1Actors) {
                                if (actor == playerActor) {
                                    playerIsSide1 = true;
                                    break;
                                }
                            }
                            playerSide = playerIsSide1 ? side1 : side2;
                        }
                    }
                } catch (Exception e) {
                    // Fall through, use side1 as default
                }
            }

            // Now check the player's team for Light Clay
            var getActorsMethod = playerSide.getClass().getMethod("getActors");
            Object actors = getActorsMethod.invoke(playerSide);
            
            if (actors instanceof Iterable) {
                for (Object actor : (Iterable<?>) actors) {
                    try {
                        var getPokemonMethod = actor.getClass().getMethod("getPokemon");
                        Object pokemonList = getPokemonMethod.invoke(actor);
                        
                        if (pokemonList instanceof Iterable) {
                            for (Object pokemon : (Iterable<?>) pokemonList) {
                                // Check if this Pokemon holds Light Clay
                                if (checkPokemonHeldItemForLightClay(pokemon)) {
                                    hasLightClay = true;
                                    LOGGER.debug("[BattleMessageSubscriber] Light Clay detected on player's team! Screens will last 8 turns.");
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.debug("[BattleMessageSubscriber] Error checking actor Pokemon for Light Clay: {}", e.getMessage());
                    }
                }
            }
            
            LOGGER.debug("[BattleMessageSubscriber] No Light Clay found on player's team.");
        } catch (Exception e) {
            LOGGER.debug("[BattleMessageSubscriber] Error checking for Light Clay: {}", e.getMessage());
        }
    }

    /**
     * Checks if a Pokemon is holding Light Clay.
     */
    private static boolean checkPokemonHeldItemForLightClay(Object pokemon) {
        try {
            // Try various method names to get the held item
            String[] heldItemMethods = {"getHeldItem", "heldItem", "getItem", "item"};
            
            for (String methodName : heldItemMethods) {
                try {
                    var method = pokemon.getClass().getMethod(methodName);
                    Object heldItem = method.invoke(pokemon);
                    
                    if (heldItem != null && isLightClay(heldItem)) {
                        return true;
                    }
                } catch (NoSuchMethodException e) {
                    // Continue to next method name
                }
            }
            
            // Also try field access
            String[] fieldNames = {"heldItem", "item", "heldItemStack"};
            for (String fieldName : fieldNames) {
                try {
                    var field = pokemon.getClass().getDeclaredField(fieldName);
                    field.setAccessible(true);
                    Object heldItem = field.get(pokemon);
                    
                    if (heldItem != null && isLightClay(heldItem)) {
                        return true;
                    }
                } catch (NoSuchFieldException e) {
                    // Continue to next field name
                }
            }
            
            // Try getting battle Pokemon
            try {
                var getEffectedPokemonMethod = pokemon.getClass().getMethod("getEffectedPokemon");
                Object effectedPokemon = getEffectedPokemonMethod.invoke(pokemon);
                if (effectedPokemon != null) {
                    for (String methodName : new String[]{"getHeldItem", "heldItem"}) {
                        try {
                            var method = effectedPokemon.getClass().getMethod(methodName);
                            Object heldItem = method.invoke(effectedPokemon);
                            if (heldItem != null && isLightClay(heldItem)) {
                                return true;
                            }
                        } catch (NoSuchMethodException e) {
                            // Continue
                        }
                    }
                }
            } catch (NoSuchMethodException e) {
                // Method doesn't exist
            }
            
            return false;
        } catch (Exception e) {
            LOGGER.debug("[BattleMessageSubscriber] Error checking held item for Light Clay: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Checks if an item is Light Clay.
     */
    private static boolean isLightClay(Object item) {
        try {
            // "light_clay" or "lightclay" is accepted in toString() or in any of the name methods.
            String itemString = item.toString().toLowerCase();
            
            // Check for Light Clay
            if (itemString.contains("light_clay") || itemString.contains("lightclay")) {
                LOGGER.debug("[BattleMessageSubscriber] Found Light Clay: {}", itemString);
                return true;
            }
            
            // Also try to get item name if toString doesn't match
            String[] nameMethods = {"getId", "getRegistryName", "getName", "name"};
            for (String methodName : nameMethods) {
                try {
                    var method = item.getClass().getMethod(methodName);
                    Object result = method.invoke(item);
                    if (result != null) {
                        String resultStr = result.toString().toLowerCase();
                        if (resultStr.contains("light_clay") || resultStr.contains("lightclay")) {
                            LOGGER.debug("[BattleMessageSubscriber] Found Light Clay via getId: {}", resultStr);
                            return true;
                        }
                    }
                } catch (NoSuchMethodException e) {
                    // Continue
                }
            }
            
            return false;
        } catch (Exception e) {
            LOGGER.debug("[BattleMessageSubscriber] Error checking if item is Light Clay: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Sets the Light Clay flag manually.
     * Call this with true if the player has selected Light Clay.
     * Screens will then persist for 8 turns instead of 5.
     */
    public static void setHasLightClay(boolean hasClay) {
        hasLightClay = hasClay;
    }

    /**
     * Extracts opponent Pokemon from the battle object at battle start.
     * @param battle The Battle object
     */
    private static void extractOpponentPokemonFromBattle(Object battle) {
        try {
            // Get side1 and side2 from battle
            var getSide1Method = battle.getClass().getMethod("getSide1");
            var getSide2Method = battle.getClass().getMethod("getSide2");
            Object side1 = getSide1Method.invoke(battle);
            Object side2 = getSide2Method.invoke(battle);

            // Find which side is the player's
            var getFirstUnansweredRequestMethod = battle.getClass().getMethod("getFirstUnansweredRequest");
            Object clientPlayer = getFirstUnansweredRequestMethod.invoke(battle);
            Object playerSide = side1; // Default
            Object opponentSide = side2;

            // Try to find the player side
            if (clientPlayer != null) {
                try {
                    var getActivePokemonMethod = clientPlayer.getClass().getMethod("getActivePokemon");
                    Object activePokemon = getActivePokemonMethod.invoke(clientPlayer);
                    if (activePokemon != null) {
                        var getActorMethod = activePokemon.getClass().getMethod("getActor");
                        Object playerActor = getActorMethod.invoke(activePokemon);

                        // Determine which side contains this actor
                        var getActorsMethod1 = side1.getClass().getMethod("getActors");
                        Object side1Actors = getActorsMethod1.invoke(side1);
                        if (side1Actors instanceof Iterable) {
                            boolean playerIsSide1 = false;
                            for (Object actor : (Iterable<?>) side1Actors) {
                                if (actor == playerActor) {
                                    playerIsSide1 = true;
                                    break;
                                }
                            }

                            playerSide = playerIsSide1 ? side1 : side2;
                            // The opponent side is whichever side the player is not on. With no
                            // request, it stays side2.
                            opponentSide = playerIsSide1 ? side2 : side1;
                        }
                    }
                } catch (Exception e) {
                    // Fall through, use side1/side2 as default
                }
            }

            // Now extract Pokemon from opponent side
            var getActorsMethod = opponentSide.getClass().getMethod("getActors");
            Object actors = getActorsMethod.invoke(opponentSide);

            if (actors instanceof Iterable) {
                for (Object actor : (Iterable<?>) actors) {
                    try {
                        // Only the opponent's active Pokemon are read, so benched members join the
                        // roster as they are sent out.
                        var getActivePokemonMethod = actor.getClass().getMethod("getActivePokemon");
                        Object activePokemonList = getActivePokemonMethod.invoke(actor);

                        if (activePokemonList instanceof Iterable) {
                            for (Object activePokemon : (Iterable<?>) activePokemonList) {
                                // Get the BattlePokemon
                                var getBattlePokemonMethod = activePokemon.getClass().getMethod("getBattlePokemon");
                                Object battlePokemon = getBattlePokemonMethod.invoke(activePokemon);

                                if (battlePokemon != null) {
                                    // Get the species name
                                    var getSpeciesMethod = battlePokemon.getClass().getMethod("getSpecies");
                                    // The species name is read, so nicknames never enter the
                                    // opponent roster from this path.
                                    Object species = getSpeciesMethod.invoke(battlePokemon);
                                    var getNameMethod = species.getClass().getMethod("getName");
                                    String pokemonName = (String) getNameMethod.invoke(species);

                                    if (pokemonName != null && !pokemonName.isEmpty()) {
                                        opponentPokemon.add(pokemonName.toLowerCase());
                                        BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                                        LOGGER.debug("[BattleMessageSubscriber] Registered opponent Pokemon at battle start: {}", pokemonName);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.debug("[BattleMessageSubscriber] Error extracting opponent Pokemon: {}", e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.debug("[BattleMessageSubscriber] Error extracting opponent Pokemon from battle: {}", e.getMessage());
        }
    }

    // =====================================================================
    // PUBLIC ACCESSORS
    // =====================================================================

    /** Returns the current weather condition, or empty string if none */
    public static String getCurrentWeather() {
        return currentWeather;
    }

    /** Returns the current terrain condition, or empty string if none */
    public static String getCurrentTerrain() {
        return currentTerrain;
    }

    /** Returns the turn count of the current weather */
    public static int getWeatherTurns() {
        return weatherTurns;
    }

    /** Returns the turn count of the current terrain */
    public static int getTerrainTurns() {
        return terrainTurns;
    }

    /** Returns how many turns Trick Room has remaining (0 = inactive) */
    public static int getTrickRoomTurns() {
        return trickRoomTurns;
    }

    /** Returns how many turns Wonder Room has remaining (0 = inactive) */
    public static int getWonderRoomTurns() {
        return wonderRoomTurns;
    }

    /** Returns how many turns Magic Room has remaining (0 = inactive) */
    public static int getMagicRoomTurns() {
        return magicRoomTurns;
    }

    /** Returns how many turns Embargo has remaining for the given Pokemon (0 = inactive) */
    public static int getEmbargoTurns(String pokemonName) {
        if (pokemonName == null) return 0;
        int turns = embargo.getOrDefault(pokemonName.toLowerCase(), 0);
        if (turns > 0) {
            LOGGER.debug("[BattleMessageSubscriber] getEmbargoTurns('{}') = {}", pokemonName, turns);
        }
        return turns;
    }

    /** Returns how many turns Embargo has remaining for the given Pokemon on the given side (0 = inactive) */
    public static int getEmbargoTurns(String side, String pokemonName) {
        if (pokemonName == null) return 0;
        // First try sided key
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Integer val = embargo.get(sidedKey);
            // A sided entry counts only when above 0; otherwise the unsided entry is returned.
            if (val != null && val > 0) return val;
        }
        // Fallback to unsided key
        return embargo.getOrDefault(pokemonName.toLowerCase(), 0);
    }

    /** Returns how many turns Heal Block has remaining for the given Pokemon (0 = inactive) */
    public static int getHealBlockTurns(String pokemonName) {
        if (pokemonName == null) return 0;
        int turns = healBlock.getOrDefault(pokemonName.toLowerCase(), 0);
        if (turns > 0) {
            LOGGER.debug("[BattleMessageSubscriber] getHealBlockTurns('{}') = {}", pokemonName, turns);
        }
        return turns;
    }

    /** Returns how many turns Heal Block has remaining for the given Pokemon on the given side (0 = inactive) */
    public static int getHealBlockTurns(String side, String pokemonName) {
        if (pokemonName == null) return 0;
        // First try sided key
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Integer val = healBlock.get(sidedKey);
            if (val != null && val > 0) return val;
        }
        // Fallback to unsided key
        return healBlock.getOrDefault(pokemonName.toLowerCase(), 0);
    }

    /** Returns the stat stages for a specific Pokemon, or empty map if none
     *  @param side The side of the Pokemon (e.g., "player" or "opponent"), or null to skip the sided lookup
     */
    public static Map<String, Integer> getStatStagesForPokemon(String side, String pokemonName) {
        // A null name gives an immutable empty map. A found map is returned as stored, so changes
        // made through it change the tracked stages.
        if (pokemonName == null) return Collections.emptyMap();

        String nameLower = pokemonName.toLowerCase(Locale.ROOT);

        // Try sided lookup first
        if (side != null && !side.isEmpty()) {
            // The sided key is built inline in the same "side_name" form that makeSidedKey
            // produces.
            String sidedKey =  side.toLowerCase(Locale.ROOT) + "_" + nameLower;
            Map<String, Integer> result = statStages.get(sidedKey);
            // An empty sided map counts as not found, and the unsided lookups are tried.
            if (result != null && !result.isEmpty()) {
                LOGGER.debug("[STAT_RETRIEVE] Found stats for {} (side: {}, key: {}): {}", pokemonName, side, sidedKey, result);
                return result;
            } else {
                LOGGER.debug("[STAT_RETRIEVE] No stats found for {} (side: {}, key: {})", pokemonName, side, sidedKey);
            }
        }

        // Fallback: Try unsided lookup
        Map<String, Integer> result = statStages.get(pokemonName);
        // The unsided lookup uses the name as given, matching entries written without a side.
        if (result != null && !result.isEmpty()) {
            LOGGER.debug("[STAT_RETRIEVE] Found stats for {} (exact match): {}", pokemonName, result);
            return result;
        }

        // Fallback: Try case-insensitive lookup
        for (Map.Entry<String, Map<String, Integer>> entry : statStages.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(pokemonName)) {
                LOGGER.debug("[STAT_RETRIEVE] Found stats for {} (case-insensitive match, key: {}): {}", pokemonName, entry.getKey(), entry.getValue());
                return entry.getValue();
            }
        }

        LOGGER.debug("[STAT_RETRIEVE] No stats found for {} (side: {}). All keys: {}", pokemonName, side, statStages.keySet());
        return Collections.emptyMap();
    }

    /** Returns a specific stat stage for a Pokemon, or 0 if none
     *  @param side The side of the Pokemon (e.g., "player" or "opponent"), or null to skip the sided lookup
     */
    public static int getStatStage(String side, String pokemonName, String stat) {
        Map<String, Integer> stages = getStatStagesForPokemon(side, pokemonName);
        if (stages.isEmpty()) return 0;
        // The stat is lowercased before lookup, so it matches the lower-case ids written by the
        // translation-key path.
        return stages.getOrDefault(stat.toLowerCase(Locale.ROOT), 0);
    }

    /** Returns stat stages for a Pokemon, trying both player and opponent sides.
     *  Prefer getStatStagesForPokemon(side, pokemonName) when the side is known.
     */
    public static Map<String, Integer> getStatStagesForPokemon(String pokemonName) {
        if (pokemonName == null) return Collections.emptyMap();

        String nameLower = pokemonName.toLowerCase(Locale.ROOT);

        // Try both sides and see which one has stats
        Map<String, Integer> playerResult = statStages.get("player_" + nameLower);
        Map<String, Integer> opponentResult = statStages.get("opponent_" + nameLower);

        // If only one side has stats, use that
        if (playerResult != null && !playerResult.isEmpty() && (opponentResult == null || opponentResult.isEmpty())) {
            // A side is picked only when exactly one side has stages. When both do, the unsided
            // and case-insensitive lookups decide.
            return playerResult;
        }
        if (opponentResult != null && !opponentResult.isEmpty() && (playerResult == null || playerResult.isEmpty())) {
            return opponentResult;
        }

        // If both or neither have stats, try unsided lookup as fallback
        Map<String, Integer> result = statStages.get(pokemonName);
        if (result != null && !result.isEmpty()) {
            return result;
        }

        // Fallback: Try case-insensitive lookup
        for (Map.Entry<String, Map<String, Integer>> entry : statStages.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(pokemonName)) {
                return entry.getValue();
            }
        }

        return Collections.emptyMap();
    }

    /** Returns all stat stages for all Pokemon */
    public static Map<String, Map<String, Integer>> getAllStatStages() {
        // This returns the live map, not a copy.
        return statStages;
    }

    /** Returns active screens for a side, or empty map if none */
    public static Map<String, Integer> getScreensForSide(String side) {
        // The default is an immutable empty map.
        return screens.getOrDefault(side, Collections.emptyMap());
    }

    /** Returns active hazards for a side, or empty map if none */
    public static Map<String, Integer> getHazardsForSide(String side) {
        return hazards.getOrDefault(side, Collections.emptyMap());
    }

    /** Returns how many turns Tailwind has remaining for a side (0 = inactive) */
    public static int getTailwindTurns(String side) {
        return tailwind.getOrDefault(side, 0);
    }

    /** Returns the Tera type for a specific Pokemon on a specific side, or null if not terastallized */
    public static String getTeraType(String side, String pokemonName) {
        if (pokemonName == null) {
            return null;
        }
        String sidedKey = side != null && !side.isEmpty() ? makeSidedKey(side, pokemonName) : null;
        if (sidedKey != null) {
            return terastallized.get(sidedKey);
        }
        return null;
    }

    /** Returns the Tera type for a specific Pokemon by name (tries ALL keys, either side), or null if not terastallized */
    public static String getTeraType(String pokemonName) {
        if (pokemonName == null) {
            return null;
        }
        String lower = pokemonName.toLowerCase();
        
        // DIRECT LOOKUP: Try exact match first
        String teraType = terastallized.get(lower);
        if (teraType != null) {
            LOGGER.debug("[BattleMessageSubscriber] Found Tera type '{}' for '{}' (direct match)", teraType, pokemonName);
            return teraType;
        }
        
        // SIDED MATCH: Search all keys for this pokemon name
        for (Map.Entry<String, String> entry : terastallized.entrySet()) {
            // Any key whose part after the first underscore matches counts, on either side. With
            // both sides stored, which one is found depends on map iteration order.
            String key = entry.getKey();
            if (extractNameFromSidedKey(key).equals(lower)) {
                LOGGER.debug("[BattleMessageSubscriber] Found Tera type '{}' for '{}' (sided match: {})", entry.getValue(), pokemonName, key);
                return entry.getValue();
            }
        }
        
        return null;
    }

    /** Checks if a Pokemon has terastallized this battle */
    public static boolean isTerastallized(String pokemonName) {
        return getTeraType(pokemonName) != null;
    }

    /** Checks if a Pokemon has terastallized this battle on a specific side */
    public static boolean isTerastallized(String side, String pokemonName) {
        return getTeraType(side, pokemonName) != null;
    }

    public static boolean isIngrained(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = ingrained.get(sidedKey);
        return val != null && val;
    }
    
    public static boolean isIngrained(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        // containsKey comes before get so that a missing entry is never unboxed.
        if (ingrained.containsKey(lower) && ingrained.get(lower)) return true;
        
        if (ingrained.containsKey(makeSidedKey("player", lower)) && ingrained.get(makeSidedKey("player", lower))) return true;
        if (ingrained.containsKey(makeSidedKey("opponent", lower)) && ingrained.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean hasAquaRing(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = aquaRing.get(sidedKey);
        return val != null && val;
    }
    
    public static boolean hasAquaRing(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (aquaRing.containsKey(lower) && aquaRing.get(lower)) return true;
        
        if (aquaRing.containsKey(makeSidedKey("player", lower)) && aquaRing.get(makeSidedKey("player", lower))) return true;
        if (aquaRing.containsKey(makeSidedKey("opponent", lower)) && aquaRing.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean hasEmbargo(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Integer val = embargo.get(sidedKey);
        return val != null && val > 0;
    }
    
    public static boolean hasEmbargo(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (embargo.containsKey(lower) && embargo.get(lower) > 0) return true;
        
        if (embargo.containsKey(makeSidedKey("player", lower)) && embargo.get(makeSidedKey("player", lower)) > 0) return true;
        if (embargo.containsKey(makeSidedKey("opponent", lower)) && embargo.get(makeSidedKey("opponent", lower)) > 0) return true;
        return false;
    }
    
    public static boolean hasHealBlock(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Integer val = healBlock.get(sidedKey);
        return val != null && val > 0;
    }
    
    public static boolean hasHealBlock(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (healBlock.containsKey(lower) && healBlock.get(lower) > 0) return true;
        
        if (healBlock.containsKey(makeSidedKey("player", lower)) && healBlock.get(makeSidedKey("player", lower)) > 0) return true;
        if (healBlock.containsKey(makeSidedKey("opponent", lower)) && healBlock.get(makeSidedKey("opponent", lower)) > 0) return true;
        return false;
    }

    public static boolean isLeechSeeded(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = leechSeeded.get(sidedKey);
        return val != null && val;
    }
    
    public static boolean isLeechSeeded(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (leechSeeded.containsKey(lower) && leechSeeded.get(lower)) return true;
        if (leechSeeded.containsKey(makeSidedKey("player", lower)) && leechSeeded.get(makeSidedKey("player", lower))) return true;
        if (leechSeeded.containsKey(makeSidedKey("opponent", lower)) && leechSeeded.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean hasSubstitute(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = hasSubstitute.get(sidedKey);
        return val != null && val;
    }
    
    public static boolean hasSubstitute(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (hasSubstitute.containsKey(lower) && hasSubstitute.get(lower)) return true;
        if (hasSubstitute.containsKey(makeSidedKey("player", lower)) && hasSubstitute.get(makeSidedKey("player", lower))) return true;
        if (hasSubstitute.containsKey(makeSidedKey("opponent", lower)) && hasSubstitute.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean isConfused(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = confused.get(sidedKey);
        return val != null && val;
    }
    
    public static boolean isConfused(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (confused.containsKey(lower) && confused.get(lower)) return true;
        if (confused.containsKey(makeSidedKey("player", lower)) && confused.get(makeSidedKey("player", lower))) return true;
        if (confused.containsKey(makeSidedKey("opponent", lower)) && confused.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }
    
    public static boolean isIdentified(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = identified.get(sidedKey);
        return val != null && val;
    }
    
    public static boolean isIdentified(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (identified.containsKey(lower) && identified.get(lower)) return true;
        if (identified.containsKey(makeSidedKey("player", lower)) && identified.get(makeSidedKey("player", lower))) return true;
        if (identified.containsKey(makeSidedKey("opponent", lower)) && identified.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean isLocalPlayerPokemon(String pokemonName) {
        if (pokemonName == null) return false;
        return localPlayerPokemon.contains(pokemonName.toLowerCase());
    }
    
    public static boolean isOpponentPokemon(String pokemonName) {
        if (pokemonName == null) return false;
        return opponentPokemon.contains(pokemonName.toLowerCase());
    }
    
    public static List<String> getTrackedOpponentPokemon() {
        // This returns a copy, so callers cannot change the roster through it.
        return new ArrayList<>(opponentPokemon);
    }

    public static void clearVolatileStatus(String pokemonName) {
        if (pokemonName == null) return;
        
        String lower = pokemonName.toLowerCase();
        // Keys are compared lowercased and whole, so "player_sharpedo" is only removed when that
        // exact key is passed.
        leechSeeded.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        ingrained.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        aquaRing.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        hasSubstitute.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        confused.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        identified.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        soaked.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        burnedUp.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        magnetRise.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        telekinesis.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        smackDownGrounded.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        transformedTypes.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        addedTypes.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        // Statuses are stored under sided keys ("player_name"/"opponent_name"): clear those too
        if (!lower.startsWith("player_") && !lower.startsWith("opponent_")) {
            clearVolatileStatus("player_" + lower);
            clearVolatileStatus("opponent_" + lower);
        }
        
        LOGGER.debug("[BattleMessageSubscriber] Cleared volatile status for {}", pokemonName);
    }

    private static void parseMoveUsed(String text) {
        // This is also called for used_move keys with a rebuilt English line "<user> used
        // <moveId>!". It therefore runs with legacy parsing off, and the move name is then the id.
        String lower = text.toLowerCase();
        if (!lower.contains(" used ")) return;
        
        int usedIdx = lower.indexOf(" used ");
        if (usedIdx <= 0) return;
        
        String pokemonName = text.substring(0, usedIdx).trim();
        
        // 6 is the length of " used ".
        String afterUsed = text.substring(usedIdx + 6);
        int endIdx = afterUsed.indexOf('!');
        if (endIdx <= 0) return;
        
        String moveName = afterUsed.substring(0, endIdx).trim();
        
        String displayPokemonName = pokemonName;
        if (displayPokemonName.contains("'s ")) {
            displayPokemonName = displayPokemonName.substring(displayPokemonName.lastIndexOf("'s ") + 3);
        }
        String lowerPokemonName = displayPokemonName.toLowerCase();
        
        boolean isOpponent = false;
        // The owner rules apply in this order: an opposing prefix, the opponent roster, the player
        // roster, then the owner name compared with one leading and one trailing underscore
        // removed. If none applies, the move counts as the player's.
        if (pokemonName.toLowerCase().startsWith("the opposing ") || pokemonName.toLowerCase().startsWith("the foe's ")) {
            isOpponent = true;
            // 9 and 6 are the lengths of "opposing " and "foe's ".
            if (displayPokemonName.toLowerCase().startsWith("opposing ")) {
                displayPokemonName = displayPokemonName.substring(9);
            }
            if (displayPokemonName.toLowerCase().startsWith("foe's ")) {
                displayPokemonName = displayPokemonName.substring(6);
            }
        } else if (opponentPokemon.contains(lowerPokemonName)) {
            isOpponent = true;
        } else if (localPlayerPokemon.contains(lowerPokemonName)) {
            isOpponent = false;
        } else if (pokemonName.contains("'s ")) {
            String owner = pokemonName.substring(0, pokemonName.indexOf("'s ")).trim();
            String cleanOwner = owner.replaceAll("^_", "").replaceAll("_$", "");
            String cleanLocal = localPlayerName != null ? localPlayerName.replaceAll("^_", "").replaceAll("_$", "") : "";
            isOpponent = !cleanOwner.equalsIgnoreCase(cleanLocal);
        }
        
        // Only the player's moves use up tracked PP.
        if (!isOpponent) {
            decrementMovePPWithFallback(displayPokemonName, moveName);
        }
    }

    private static void decrementMovePPWithFallback(String pokemonName, String moveName) {
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();
        
        Map<String, int[]> movePP = pokemonMovePP.get(lowerPokemon);
        if (movePP != null && movePP.containsKey(lowerMove)) {
            int[] pp = movePP.get(lowerMove);
            // PP stops at 0 and never goes negative.
            if (pp[0] > 0) {
                pp[0]--;
                LOGGER.debug("[BattleMessageSubscriber] {} used {} - PP now {}/{}",
                    pokemonName, moveName, pp[0], pp[1]);
            }
            return;
        }
        
        // No entry under this name: use the first tracked Pokemon that knows the move
        for (Map.Entry<String, Map<String, int[]>> entry : pokemonMovePP.entrySet()) {
            Map<String, int[]> moves = entry.getValue();
            if (moves.containsKey(lowerMove)) {
                int[] pp = moves.get(lowerMove);
                if (pp[0] > 0) {
                    pp[0]--;
                    LOGGER.debug("[BattleMessageSubscriber] {} used {} (fallback via {}) - PP now {}/{}",
                        pokemonName, moveName, entry.getKey(), pp[0], pp[1]);
                }
                return;
            }
        }
        
        LOGGER.debug("[BattleMessageSubscriber] No PP tracked for move {} (Pokemon: {})", moveName, pokemonName);
    }

    private static void decrementMovePP(String pokemonName, String moveName) {
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();
        
        Map<String, int[]> movePP = pokemonMovePP.get(lowerPokemon);
        if (movePP == null) {
            LOGGER.debug("[BattleMessageSubscriber] No PP tracked for {} yet, cannot decrement {}",
                pokemonName, moveName);
            return;
        }
        
        int[] pp = movePP.get(lowerMove);
        if (pp == null) {
            LOGGER.debug("[BattleMessageSubscriber] Move {} not tracked for {}", moveName, pokemonName);
            return;
        }
        
        if (pp[0] > 0) {
            pp[0]--;
            LOGGER.debug("[BattleMessageSubscriber] {} used {} - PP now {}/{}",
                pokemonName, moveName, pp[0], pp[1]);
        }
    }

    public static void initializeMovePP(String pokemonName, String moveName, int currentPP, int maxPP) {
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();
        
        Map<String, int[]> movePP = pokemonMovePP.computeIfAbsent(lowerPokemon, k -> new ConcurrentHashMap<>());
        
        // Only the first call for a move stores values. Later calls are ignored, so PP already
        // counted is not reset.
        if (!movePP.containsKey(lowerMove)) {
            movePP.put(lowerMove, new int[] { currentPP, maxPP });
            LOGGER.debug("[BattleMessageSubscriber] Initialized PP for {}'s {}: {}/{}",
                pokemonName, moveName, currentPP, maxPP);
        }
    }

    public static int[] getMovePP(String pokemonName, String moveName) {
        if (pokemonName == null || moveName == null) {
            return null;
        }
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();
        
        Map<String, int[]> movePP = pokemonMovePP.get(lowerPokemon);
        if (movePP == null) {
            return null;
        }
        return movePP.get(lowerMove);
    }

    public static boolean hasPPDataFor(String pokemonName) {
        if (pokemonName == null) {
            return false;
        }
        return pokemonMovePP.containsKey(pokemonName.toLowerCase());
    }
    
    /**
     * This returns the first entry found that knows the move. With several Pokemon sharing it,
     * which one is returned depends on map iteration order.
     */
    public static int[] getMovePPForAnyPokemon(String moveName) {
        if (moveName == null) {
            return null;
        }
        String lowerMove = moveName.toLowerCase();
        
        for (Map<String, int[]> moveMap : pokemonMovePP.values()) {
            if (moveMap.containsKey(lowerMove)) {
                return moveMap.get(lowerMove);
            }
        }
        return null;
    }

    public static void captureHeldItemIfNeeded(String pokemonName) {
        if (pokemonName == null) {
            return;
        }
        
        String lowerName = pokemonName.toLowerCase();
        
        // Results are cached per lowercased name, including "" for a Pokemon holding nothing, so
        // the party is searched at most once per name until the cache is cleared.
        if (heldItems.containsKey(lowerName)) {
            return;
        }
        
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.level == null) {
                return;
            }
            
            // Cobblemon's storage is reached by reflection; getParty's second parameter type varies by mapping
            Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
            Field instanceField = cobblemonClass.getField("INSTANCE");
            Object cobblemonInstance = instanceField.get(null);
            
            if (cobblemonInstance == null) return;
            
            Method getStorage = cobblemonInstance.getClass().getMethod("getStorage");
            Object storageInstance = getStorage.invoke(cobblemonInstance);
            
            if (storageInstance == null) return;
            
            Method getPartyMethod = null;
            Class<?> secondParamClass = null;
            
            for (Method method : storageInstance.getClass().getMethods()) {
                // The getParty overload taking a UUID plus one more parameter is used, and the
                // second parameter's type is checked by name below.
                if (method.getName().equals("getParty") && method.getParameterCount() == 2) {
                    Class<?>[] params = method.getParameterTypes();
                    if (params[0] == UUID.class) {
                        getPartyMethod = method;
                        secondParamClass = params[1];
                        break;
                    }
                }
            }
            
            if (getPartyMethod == null || secondParamClass == null) {
                return;
            }
            
            Object secondParam = null;
            // The level's registry access is passed only when the parameter's class name contains
            // "class_5455" or "RegistryAccess". Any other type ends the lookup.
            if (secondParamClass.getName().contains("class_5455") || secondParamClass.getName().contains("RegistryAccess")) {
                secondParam = mc.level.registryAccess();
            }
            
            if (secondParam == null) {
                return;
            }
            
            Object party = getPartyMethod.invoke(storageInstance, mc.player.getUUID(), secondParam);
            if (party == null) return;
            
            // Only the local player's party is searched, and the first Pokemon whose species name
            // matches is used.
            for (Object partyPokemon : (Iterable<?>) party) {
                if (partyPokemon instanceof Pokemon) {
                    Pokemon pkm = (Pokemon) partyPokemon;
                    String speciesName = pkm.getSpecies().getName().toLowerCase();
                    
                    if (speciesName.equals(lowerName)) {
                        ItemStack heldItem = pkm.heldItem();
                        if (heldItem != null && !heldItem.isEmpty()) {
                            // The item is stored as its toString() form.
                            String itemId = heldItem.getItem().toString();
                            heldItems.put(lowerName, itemId);
                            LOGGER.debug("[BattleMessageSubscriber] Captured held item for {}: {}", pokemonName, itemId);
                        } else {
                            heldItems.put(lowerName, "");
                        }
                        return;
                    }
                }
            }
            
        } catch (Exception e) {
            LOGGER.debug("[BattleMessageSubscriber] Could not capture held item for {}: {}", pokemonName, e.getMessage());
        }
    }

    public static String getHeldItem(String pokemonName) {
        if (pokemonName == null) {
            return null;
        }
        
        captureHeldItemIfNeeded(pokemonName);
        
        String item = heldItems.get(pokemonName.toLowerCase());
        // An empty string, meaning a known empty hand, is reported as null, the same as unknown.
        return (item != null && !item.isEmpty()) ? item : null;
    }
    
    public static String getHeldItem(String side, String pokemonName) {
        if (pokemonName == null) {
            return null;
        }
        
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            String item = heldItems.get(sidedKey);
            if (item != null && !item.isEmpty()) {
                return item;
            }
        }
        
        // Without a sided entry, the unsided lookup is used, and it reads the player's party.
        return getHeldItem(pokemonName);
    }

}
