package name.modid.client;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks battle state (weather, terrain, stat stages, field effects and held items)
 * for Cobblemon battles.
 */
public class BattleMessageSubscriber {

    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    /** Tracks the current weather condition */
    private static String currentWeather = "";

    /** Tracks the current terrain condition */
    private static String currentTerrain = "";

    /** Tracks the turn count of the current weather */
    private static int weatherTurns = 0;

    /** Tracks the turn count of the current terrain */
    private static int terrainTurns = 0;

    /** Stat stages: key = "side_pokemonName" or pokemon name, value = { stat name → stage } */
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();

    /** Screens per side: side → { screen name → turns } */
    private static final Map<String, Map<String, Integer>> screens = new ConcurrentHashMap<>();

    /** Hazards per side: side → { hazard name → count } */
    private static final Map<String, Map<String, Integer>> hazards = new ConcurrentHashMap<>();

    /** Trick Room remaining turns (0 = inactive) */
    private static int trickRoomTurns = 0;

    /** Tailwind remaining turns per side */
    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>();

    /** Track which Pokemon have terastallized this battle: key = lowercase pokemon name or sided key, value = tera type */
    private static final Map<String, String> terastallized = new ConcurrentHashMap<>();

    /** Wonder Room remaining turns (0 = inactive) */
    private static int wonderRoomTurns = 0;

    /** Magic Room remaining turns (0 = inactive) */
    private static int magicRoomTurns = 0;

    /** Embargo remaining turns per Pokemon: { pokemon name or sided key → turns } */
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();

    /** Heal Block remaining turns per Pokemon: { pokemon name or sided key → turns } */
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();

    /** Whether the player has Light Clay on their team (extends screens to 8 turns) */
    private static boolean hasLightClay = false;

    /** Whether the player has the weather rock item on their team (extends weather to 8 turns) */
    private static boolean hasWeatherRock = false;

    /** List of opponent Pokemon detected in the current battle */
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();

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
        if (pokemonName == null) return Collections.emptyMap();

        String nameLower = pokemonName.toLowerCase(Locale.ROOT);

        // Try sided lookup first
        if (side != null && !side.isEmpty()) {
            String sidedKey =  side.toLowerCase(Locale.ROOT) + "_" + nameLower;
            Map<String, Integer> result = statStages.get(sidedKey);
            if (result != null && !result.isEmpty()) {
                LOGGER.debug("[STAT_RETRIEVE] Found stats for {} (side: {}, key: {}): {}", pokemonName, side, sidedKey, result);
                return result;
            } else {
                LOGGER.debug("[STAT_RETRIEVE] No stats found for {} (side: {}, key: {})", pokemonName, side, sidedKey);
            }
        }

        // Fallback: Try unsided lookup
        Map<String, Integer> result = statStages.get(pokemonName);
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
        return statStages;
    }

    /** Returns active screens for a side, or empty map if none */
    public static Map<String, Integer> getScreensForSide(String side) {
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

    /** Returns the Tera type for a specific Pokemon by name (tries ALL keys, partial match), or null if not terastallized */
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
        
        // PARTIAL MATCH: Search all keys for this pokemon name
        for (Map.Entry<String, String> entry : terastallized.entrySet()) {
            String key = entry.getKey();
            if (key.contains(lower) || lower.contains(key)) {
                LOGGER.debug("[BattleMessageSubscriber] Found Tera type '{}' for '{}' (partial match: {})", entry.getValue(), pokemonName, key);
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

}
