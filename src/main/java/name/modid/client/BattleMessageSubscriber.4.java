package name.modid.client;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Battle message handler for Cobblemon.
 */
public class BattleMessageSubscriber {
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");
    private static String currentWeather = "";
    private static String currentTerrain = "";
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;
    private static int terrainStartTurn = 0;
    private static boolean weatherJustSet = false;

    private static final Map<String, Map<String, Integer>> statStages = new java.util.concurrent.ConcurrentHashMap<>();

    private static int trickRoomTurns = 0;
    private static final Map<String, Integer> tailwind = new java.util.concurrent.ConcurrentHashMap<>();
    private static int gravityTurns = 0;
    private static int wonderRoomTurns = 0;
    private static int magicRoomTurns = 0;

    private static boolean hasLightClay = false;
    private static boolean hasWeatherRock = false;
    private static int weatherStartTurn = 0;
    private static int lastTurnNumber = 0;
    private static int currentTurnNumber = 0;

    private static String localPlayerName = null;
    private static final Set<String> localPlayerPokemon = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final Set<String> opponentPokemon = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final Map<String, String> ownerTextToSide = new java.util.concurrent.ConcurrentHashMap<>();
    private static int waterSportTurns;
    private static int mudSportTurns;

    private static String determineSideFromPartsOrArgs(String[] parts, Object[] args) {
        try {
            if (parts != null && parts.length >= 4) {
                String p = parts[3].toLowerCase(Locale.ROOT);
                if (p.contains("opponent") || p.contains("foe") || p.contains("enemy")) return "opponent";
                if (p.contains("self") || p.contains("ally") || p.contains("player")) return "player";
            }
        } catch (Throwable ignored) {
        }
        return isSelfSide(args) ? "player" : "opponent";
    }

    private static boolean applySideEffectFromId(String side, String effectId) {
        try {
            if (side == null) side = "player";
            if (effectId == null) return false;
            String id = effectId.toLowerCase(Locale.ROOT);
            int screenDuration = hasLightClay ? 8 : 5;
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
        String id = weatherId == null ? "" : weatherId.toLowerCase(Locale.ROOT);
        String previousWeather = currentWeather;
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
            LOGGER.debug("[BattleMessageSubscriber] Unknown weather ID: '{}'", weatherId);
            return;
        }

        boolean weatherChanged = !currentWeather.equals(previousWeather);
        if (isPrimalWeather) {
            weatherTurns = -1; // Infinite duration for primal weather
            weatherStartTurn = 0; // Not applicable for primal weather
            LOGGER.debug("[BattleMessageSubscriber] Primal weather set to '{}' (permanent, ID: '{}')", currentWeather, weatherId);
        } else {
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
        terrainTurns = currentTerrain.isEmpty() ? 0 : 5;
        terrainStartTurn = lastTurnNumber > 0 ? lastTurnNumber : 1;
    }

    private static void setRoomFromId(String effectId) {
        if (effectId == null) return;
        String id = effectId.toLowerCase(Locale.ROOT);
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

            String severity = parts[3];
            String pokemonSpecies = safeExtractPokemonNameFromArgs(args, 0);
            String pokemonFullText = safeExtractPlainText(args[0]);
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

            Map<String, Integer> stages = statStages.computeIfAbsent(statKey, k -> new java.util.concurrent.ConcurrentHashMap<>());

            // Magnitude based on severity
            int delta = switch (severity) {
                case "1", "slight" -> 1;
                case "2", "sharp" -> 2;
                case "3", "drastic", "severe" -> 3;
                case "max" -> 6;
                default -> {
                    LOGGER.warn("[BattleMessageSubscriber] Unknown severity '{}', defaulting to 1", severity);
                    yield 1;
                }
            };

            int current = stages.getOrDefault(stat, 0);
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
                String fallback = c.getString();
                LOGGER.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: FALLBACK to localized string: '{}'", fallback);
                return fallback;
            }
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
            String typeName = (String) getNameMethod.invoke(elementalType);

            return typeName;
        } catch (Throwable e) {
            LOGGER.debug("[BattleMessageSubscriber] Could not get move type for '{}': {}", moveId, e.getMessage());
            return null;
        }
    }

}
