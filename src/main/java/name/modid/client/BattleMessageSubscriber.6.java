package name.modid.client;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BattleMessageSubscriber {

    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    private static final Map<String, Map<String, Integer>> screens = new ConcurrentHashMap<>();

    private static final Map<String, Map<String, Integer>> hazards = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();

    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>();

    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>();

    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();

    private static final StringBuilder statChangeBuffer = new StringBuilder();

    private static long lastStatChangeMessageTime = 0L;

    private static int gravityTurns = 0;

    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();

    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();

    private static boolean hasLightClay = false;

    private static int currentTurnNumber = 0;

    private static String localPlayerName = null;

    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();

    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();

    private static int waterSportTurns = 0;
    private static int mudSportTurns = 0;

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
        if (!cleanLocal.equals(localPlayerName) && text.contains(cleanLocal + "'s ")) {
            return "player";
        }

        // Extract what's before the possessive to see if it's a different trainer
        int apostropheIdx = text.indexOf("'s ");
        if (apostropheIdx > 0) {
            String possibleOwner = text.substring(0, apostropheIdx);
            // Take just the last word before 's
            int lastSpace = possibleOwner.lastIndexOf(' ');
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
                            if (args != null && args.length >= 3) {
                                int codePoint = ((Number) args[2]).intValue();
                                sb.appendCodePoint(codePoint);
                            }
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
                if (currentTurns > 0) {
                    int newTurns = currentTurns - 1;
                    entry.setValue(newTurns);

                    if (newTurns == 0 && !hasLightClay) {

                        toExtend.add(entry.getKey());
                    }
                }
            }

            sideScreens.entrySet().removeIf(e -> e.getValue() < 0);
        }
    }

    private static void detectLightClayAndExtendScreens() {
        for (String side : new String[] { "player", "opponent" }) {
            Map<String, Integer> sideScreens = screens.get(side);
            if (sideScreens != null) {
                for (Map.Entry<String, Integer> entry : sideScreens.entrySet()) {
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
        return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0);
    }

    public static int getMagnetRiseTurns(String side, String pokemonName) {
        if (pokemonName == null)
            return 0;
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

    public static int getTelekinesisturns(String side, String pokemonName) {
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
        magnetRise.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        magnetRise.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    private static void decrementTelekinesiseTurns() {
        telekinesis.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        telekinesis.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    public static boolean isGrounded(String pokemonName) {
        if (pokemonName == null)
            return false;
        String lower = pokemonName.toLowerCase();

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
        String targetSide = determineTargetSide(text);

        if (lower.contains("stealth rock")) {
            if (lower.contains("disappeared") || lower.contains("blown away") || lower.contains("spun away")) {

                String removalSide = determineSide(extractPokemonName(text), text);
                removeHazard(removalSide, "Stealth Rock");
                LOGGER.debug("[BattleMessageSubscriber] {} Stealth Rock removed", removalSide);
            } else if (lower.contains("used stealth rock")) {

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

        boolean isToxicSpikes = lower.contains("toxic spikes") || lower.contains("poison spikes");
        if (isToxicSpikes) {
            if (lower.contains("disappeared") || lower.contains("blown away") || lower.contains("spun away")
                    || lower.contains("absorbed")) {

                String removalSide = determineSide(extractPokemonName(text), text);
                removeHazard(removalSide, "Toxic Spikes");
                LOGGER.debug("[BattleMessageSubscriber] {} Toxic Spikes removed", removalSide);
            } else if (lower.contains("used toxic spikes") || lower.contains("used poison spikes")) {

                String userSide = determineUserSideFromMessage(text);
                String hazardSide = userSide.equals("player") ? "opponent" : "player";

                addHazardLayer(hazardSide, "Toxic Spikes", 2);
                LOGGER.debug("[BattleMessageSubscriber] {} Toxic Spikes layer added (user was on {} side)", hazardSide,
                        userSide);
            }
        }

        if (!isToxicSpikes && lower.contains("spikes")) {
            if (lower.contains("disappeared") || lower.contains("blown away") || lower.contains("spun away")) {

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

        if (currentTime - lastStatChangeMessageTime > 100 && statChangeBuffer.length() > 0) {
            processStatChangeBuffer();
            statChangeBuffer.setLength(0);
        }

        if (isStatMessage || statChangeBuffer.length() > 0) {
            if (statChangeBuffer.length() > 0) {
                statChangeBuffer.append(" ");
            }
            statChangeBuffer.append(text);
            lastStatChangeMessageTime = currentTime;

            if (text.endsWith("!") || text.endsWith(".")) {
                processStatChangeBuffer();
                statChangeBuffer.setLength(0);
            }
        }
    }

}
