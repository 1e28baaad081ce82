package name.modid.client;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BattleMessageSubscriber {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");
    private static String currentWeather = "";
    private static String currentTerrain = "";
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;
    private static int terrainStartTurn = 0;
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Integer>> pendingBatonPassStats = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>();
    private static final Map<String, String> lastBurnUpDoubleShockSide = new ConcurrentHashMap<>();
    private static final Map<String, Integer> roosted = new ConcurrentHashMap<>();
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>();
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();
    private static final Map<String, String> meloettaForm = new ConcurrentHashMap<>();
    private static boolean hasWeatherRock = false;
    private static int weatherStartTurn = 0;
    private static int lastTurnNumber = 0;
    private static int currentTurnNumber = 0;

    private static String localPlayerName = null;
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();
    private static boolean translationKeyDebugLogging;
    
    private static List<TranslatableContents> extractAllTranslatableContents(Object msg) {
        List<TranslatableContents> out = new ArrayList<>();
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        try {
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

        
        if (obj instanceof Component) {
            Component c = (Component) obj;
            TranslatableContents tc = tryGetTranslatableContents(c);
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

            
            if (key.contains("switch.self") && args != null && args.length >= 1) {
                String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                String fullText = safeExtractPlainText(args[0]);
                
                if (speciesId != null) {
                   
                    if (localPlayerName != null && fullText != null) {
                        String ownerFormat = (localPlayerName + "'s " + fullText).toLowerCase(Locale.ROOT);
                        ownerTextToSide.put(ownerFormat, "player");
                        LOGGER.debug("[SIDE_TRACK] Mapped PLAYER: '{}'", ownerFormat);
                    }
                    
                    localPlayerPokemon.add(speciesId.toLowerCase(Locale.ROOT));
                    if (fullText != null) {
                        localPlayerPokemon.add(fullText.toLowerCase(Locale.ROOT));
                    }
                    LOGGER.debug("[SIDE_TRACK] Added to localPlayerPokemon: '{}', '{}'", speciesId, fullText);
                    
                  
                    Map<String, Integer> batonStats = pendingBatonPassStats.remove("player");
                    if (batonStats != null && !batonStats.isEmpty()) {
                        String newStatKey = makeSidedKey("player", speciesId);
                        Map<String, Integer> newStats = statStages.computeIfAbsent(newStatKey, k -> new ConcurrentHashMap<>());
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
                    tryApplySwitchInFromArgs(parts, args);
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
                    
                    if (isNonMegaFormChange) {
                        LOGGER.debug("[BattleMessageSubscriber] FORMECHANGE: Skipping non-mega form change for {}", formeChangePokemon);
                        // For Meloetta, still parse the form and store it
                        if (formeChangePokemon.contains("meloetta")) {
                            String pokemonFull = safeExtractPlainText(args[0]);
                            String side = pokemonFull != null ? ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT)) : null;
                            if (side == null && pokemonFull != null) {
                                side = pokemonFull.contains("'s ") ? "player" : "opponent";
                            }
                            String storageKey = side != null ? makeSidedKey(side, "meloetta") : "meloetta";
                            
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

                            if (!removed) {
                                megaEvolved.remove(speciesId);
                            }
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
                    if (newTurn <= 0) {
                        newTurn = Math.max(currentTurnNumber + 1, 1);
                    }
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

                    break;

                case "weather":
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
                            if (weatherTurns <= 0 && !hasWeatherRock) {
                                hasWeatherRock = true;
                                weatherTurns = 3;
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
                        String effectId = parts[4];
                        // If this isn't a screen effect, try hazards
                        if (!applySideEffectFromId(side, effectId)) {
                            applyHazardFromId(side, effectId);
                        }
                    }
                    break;

                case "sideend":
                    if (parts.length >= 5) {
                        String side = determineSideFromPartsOrArgs(parts, args);
                        String effectId = parts[4];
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
                        if ("bellydrum".equals(effect) && args != null && args.length >= 1) {
                            String pokemonFull = safeExtractPlainText(args[0]);
                            String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                            if (speciesId == null && pokemonFull != null) {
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
                            String userPokemon = stripOwnerPrefix(userSpecies).toLowerCase(Locale.ROOT);
                            String targetPokemon = stripOwnerPrefix(targetSpecies).toLowerCase(Locale.ROOT);
                            
                            // Determine sides for both Pokemon
                            String userSide = determineSideFromFullText(userFull, userPokemon);
                            String targetSide = determineSideFromFullText(targetFull, targetPokemon);
                            
                            String userKey = (userSide != null) ? makeSidedKey(userSide, userPokemon) : userPokemon;
                            String targetKey = (targetSide != null) ? makeSidedKey(targetSide, targetPokemon) : targetPokemon;
                            
                            // Get target's current stat stages
                            Map<String, Integer> targetStats = statStages.get(targetKey);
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
           
        }
    }


}
