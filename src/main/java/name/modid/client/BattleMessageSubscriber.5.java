package name.modid.client;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BattleMessageSubscriber {

    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");
    private static String currentWeather = "";
    private static String currentTerrain = "";
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;
    private static int terrainStartTurn = 0;
    private static boolean weatherJustSet = false;
    private static final Map<String, Boolean> leechSeeded = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> aquaRing = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> hasSubstitute = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> confused = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> identified = new ConcurrentHashMap<>();
    private static int trickRoomTurns = 0;
    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>();
    private static final Map<String, String> lastBurnUpDoubleShockSide = new ConcurrentHashMap<>();
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>();
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>();
    private static String pendingSendOutTrainer = null;
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>();
    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();
    private static int wonderRoomTurns = 0;
    private static int magicRoomTurns = 0;
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();

    private static int currentTurnNumber = 0;
    private static String lastPokemonName = null;
    private static String pendingStatMessage = null;
    private static long lastMessageTime = 0;
    private static String localPlayerName = null;
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();
    private static boolean legacyStringParsingEnabled = false;

    private static void tryApplyVolatileStatusFromArgs(String effectId, Object[] args) {
        try {
            String pokemonFull = safeExtractPlainText(args[0]);
            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (pokemonName == null || pokemonName.isBlank())
                return;
            pokemonName = stripOwnerPrefix(pokemonName);
            String lowerName = pokemonName.toLowerCase();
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
                        if (typeId.contains("???")) {
                            String effectiveSide = side;
                            String trackedSide = lastBurnUpDoubleShockSide.get(lowerName);
                            if (trackedSide != null) {
                                effectiveSide = trackedSide;
                                LOGGER.debug("[BattleMessageSubscriber] Using tracked side '{}' for {} Burn Up/Double Shock (was: {})",
                                    trackedSide, lowerName, side);
                                lastBurnUpDoubleShockSide.remove(lowerName);
                            }
                            String effectiveKey = makeSidedKey(effectiveSide, lowerName);
                            burnedUp.put(effectiveKey, true);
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
                        String normalizedType = typeId.substring(0, 1).toUpperCase() + typeId.substring(1).toLowerCase();
                        transformedTypes.put(storageKey, normalizedType);
                        LOGGER.debug("[BattleMessageSubscriber] {} transformed into {} type! [from typechange args] (key: {}, side: {})", pokemonName, normalizedType, storageKey, side);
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
            if (weatherTurns < 0)
                return;
            if (weatherJustSet) {
                weatherJustSet = false;
                LOGGER.debug("[BattleMessageSubscriber] Skipping weather decrement - just set this turn");
                return;
            }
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
            if (terrainStartTurn == currentTurnNumber)
                return;
            if (terrainTurns > 0)
                terrainTurns--;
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
            if (pendingStatMessage != null && (System.currentTimeMillis() - lastMessageTime) < 500) {
                combinedText = pendingStatMessage + " " + text;
                LOGGER.debug("[BattleMessageSubscriber] Combined with pending: '{}'", combinedText);
            }

            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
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
        if (localPlayerName == null)
            return;
        if (!legacyStringParsingEnabled)
            return;

        String lower = text.toLowerCase();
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
            String afterOut = text.substring(4);
            int endIdx = afterOut.indexOf('!');
            if (endIdx > 0) {
                String pokemonName = afterOut.substring(0, endIdx).trim();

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

}
