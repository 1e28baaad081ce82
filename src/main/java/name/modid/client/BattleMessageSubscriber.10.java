package name.modid.client;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parsing and lookup logic for battle messages, covering type transformations, added types,
 * Reflect Type copies, Roost, and Mega Evolution state.
 */
public class BattleMessageSubscriber {
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    // Pokemon flagged by type-changing effects; cleared when a transformed type is set
    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();

    // Roost tracking - stores turn number when Pokemon used Roost

    private static final Map<String, Integer> roosted = new ConcurrentHashMap<>();

    private static String pendingTransformTypePokemon = null;

    private static String pendingTransformTypeName = null;

    private static final String[] ALL_TYPES = { "Normal", "Fire", "Water", "Electric", "Grass", "Ice",
            "Fighting", "Poison", "Ground", "Flying", "Psychic", "Bug", "Rock", "Ghost",
            "Dragon", "Dark", "Steel", "Fairy" };

    // === TYPE TRANSFORMATION TRACKING (Protean/Libero) ===
    // When a Pokemon's type changes due to Protean or Libero ability
    // "transformed into the X type!" -> X type
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>();

    // === ADDED TYPE TRACKING (Forest's Curse/Trick-or-Treat) ===
    // When a Pokemon has a type added via moves like Forest's Curse or Trick-or-Treat
    // "X type was added to (Pokemon)" -> X type
    // These add to original types (Grass/Poison stay + Ghost added)
    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>();

    // === REFLECT TYPE TRACKING ===
    // When a Pokemon copies another Pokemon's type with Reflect Type
    // "(Pokemon)'s type became the same as" may be followed by "(target)'s type!" on the next line
    // Store the target Pokemon name so we can look up their types later
    private static final Map<String, List<String>> reflectTypes = new ConcurrentHashMap<>();

    // Helper to track pending added type from multi-line messages
    private static String pendingAddedType = null;

    private static String pendingReflectTypePokemon = null;

    private static String pendingReflectTypeTarget = null;

    private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();

    private static final Map<String, String> meloettaForm = new ConcurrentHashMap<>();

    private static int lastTurnNumber = 0;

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

        String key = pokemonName.toLowerCase();
        soaked.remove(key);
        burnedUp.remove(key);

        transformedTypes.put(key, type);
        LOGGER.debug("[BattleMessageSubscriber] Set {} transformed type to {}", pokemonName, type);
    }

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
                    if (beforeType.equalsIgnoreCase(type)) {
                        String afterTo = text.substring(idx + "type was added to".length()).trim();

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

                if (beforeLoses.startsWith("(")) {
                    beforeLoses = beforeLoses.substring(1);
                }

                String pokemonName = extractPokemonNameFromPrefix(beforeLoses);
                if (pokemonName != null && !pokemonName.isEmpty()) {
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

        if (lower.contains("charizard") && "x".equals(megaForm)) {
            return Arrays.asList("Fire", "Dragon");
        }
        if (lower.contains("charizard") && "y".equals(megaForm)) {
            return Arrays.asList("Fire", "Flying");
        }
        if (lower.contains("charizard")) {
            return null;
        }

        if (lower.contains("mewtwo") && "x".equals(megaForm)) {
            return Arrays.asList("Psychic", "Fighting");
        }
        if (lower.contains("mewtwo") && "y".equals(megaForm)) {
            return Arrays.asList("Psychic");
        }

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

        return megaEvolved.get(pokemonName.toLowerCase());
    }

    public static List<String> getMegaTypes(String side, String pokemonName) {
        if (pokemonName == null)
            return null;

        String nameLower = pokemonName.toLowerCase(Locale.ROOT);

        if (side != null && !side.isEmpty()) {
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

}
