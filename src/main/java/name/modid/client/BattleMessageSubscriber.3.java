package name.modid.client;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses battle messages and tracks Pokemon state: switch-ins and switch-outs, ability popups,
 * Terastallization and Mega Evolution, plus helpers that turn message arguments into names,
 * types and titles.
 */
public class BattleMessageSubscriber {
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    

    // Sided key (or bare species id when the side is unknown) => Tera type
    // This allows each side to have independent Tera state
    private static final Map<String, String> terastallized = new ConcurrentHashMap<>();

    // Sided key (or bare species id when the side is unknown) => types of the current mega form only
    private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();

    

    // Track local player's Pokemon (lowercased names)
    private static String localPlayerName = null;
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    
    // Track opponent Pokemon (lowercased names)
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();


    // Lowercased message owner/Pokemon text => side
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();

    // Recent popup guard
    private static final ConcurrentHashMap<String, Long> recentAbilityPopups;
    private static volatile long lastAbilityPopupFromKeyMs;

    private static void tryApplyAbilityPopupFromArgs(String[] parts, Object[] args) {
        try {
            if (args == null || args.length < 2) return;
            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (pokemonName == null || pokemonName.isBlank()) return;
            String abilityName = safeExtractAbilityNameFromArgs(args, 1);
            if (abilityName == null || abilityName.isBlank()) return;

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

            if (localPlayerName != null && trainerName != null && trainerName.equals(localPlayerName)) {
                localPlayerPokemon.add(pokemonName.toLowerCase());
                opponentPokemon.remove(pokemonName.toLowerCase());
                LOGGER.debug("[BattleMessageSubscriber] Tracked player Pokemon (switch-in via TK): {}", pokemonName);
            } else if (!localPlayerPokemon.contains(pokemonName.toLowerCase())) {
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
            if (args.length >= 2) {
                pokemonName = safeExtractPokemonNameFromArgs(args, 1);
            }
            if (pokemonName == null || pokemonName.isBlank()) {
                pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            }
            if (pokemonName == null || pokemonName.isBlank()) return;
            pokemonName = stripOwnerPrefix(pokemonName);

            // Clear stat stages for the Pokemon that switched out
            clearStatStagesForPokemon(pokemonName);
            
            // Clear volatile status effects for the switching Pokemon
            clearVolatileStatus(pokemonName);
            
            LOGGER.debug("[BattleMessageSubscriber] Switch-out (TK): Cleared stat stages and volatile status for {}", pokemonName);
        } catch (Throwable ignored) {
        }
    }

    private static boolean shouldShowAbilityPopup(String pokemonName, String abilityName) {
        try {
            String k = (pokemonName + "|" + abilityName).toLowerCase(Locale.ROOT);
            long now = System.currentTimeMillis();
            Long last = recentAbilityPopups.get(k);
            return (last == null) || (now - last > 1500);
        } catch (Throwable ignored) {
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
            return (now - lastAbilityPopupFromKeyMs) > 2000;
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
                            String id = p[p.length - 1];
                            if (id != null && !id.isBlank()) return formatIdentifierToTitle(id);
                        }
                    }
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
                for (String p : parts) {
                    if (p == null) continue;
                    String t = typeNameFromId(p);
                    if (t != null) { teraType = t; LOGGER.debug("[BattleMessageSubscriber] Tera: teraType from parts='{}'", teraType); break; }
                }
            }
            if (teraType != null && !teraType.isBlank()) {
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
            
            String megaForm = null;
            tryApplyMegaEvolutionFromArgsWithForm(parts, args, megaForm);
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
                        if (text.contains("x form") || text.contains("mega x") || text.contains("-x")) {
                            megaForm = "x"; break;
                        } else if (text.contains("y form") || text.contains("mega y") || text.contains("-y")) {
                            megaForm = "y"; break;
                        }
                    }
                }
            }
            
            String storageKey = (side != null) ? makeSidedKey(side, idKeyLower) : idKeyLower;
            if (megaEvolved.containsKey(storageKey)) {
                LOGGER.debug("[BattleMessageSubscriber] Mega: Types already set for '{}', skipping", storageKey); return;
            }
            
            // Get Mega form types for this specific species and form
            // This ensures we only store the types for the CURRENT mega form
            List<String> megaTypes = getMegaFormTypes(idKeyLower, megaForm);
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
                    Component megaMessage = Component.translatable(fullKey, args);
                    String localizedText = megaMessage.getString();
                    LOGGER.debug("[BattleMessageSubscriber] Mega Evolution full message: '{}'", localizedText);
                    
                    String lowerText = localizedText.toLowerCase();
                    
                    // Find and extract just the mega evolution announcement phrase
                    if (args.length > 0 && args[0] instanceof Component pokemonComp) {
                        String pokemonText = pokemonComp.getString();
                        // Remove the Pokemon name to get the rest of the phrase
                        String messageWithoutPokemon = localizedText.replace(pokemonText, "").trim();
                        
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
                        for (int i = 0; i < words.length - 1; i++) {
                            if (words[i].toLowerCase().contains("mega")) {
                                // Pair the word with the one after it, with and without a trailing "!"
                                String phrase = words[i] + " " + words[i+1];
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
                            if (id != null && !id.isBlank() && !id.equals("name")) {
                                String result = id.toLowerCase(Locale.ROOT);
                                LOGGER.debug("[BattleMessageSubscriber] Mega Extract: SUCCESS - Extracted species ID: '{}'", result); 
                                return result;
                            }
                        }
                    } else if (key != null && (key.contains("owned_pokemon") || key.contains("enemy_pokemon") || key.contains("wild_pokemon"))) {
                        // Case 2: wrapped owner key; recurse into nested args
                        LOGGER.debug("[BattleMessageSubscriber] Mega Extract: Found wrapper key '{}', checking nested args", key);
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
            return typeNameFromId(String.valueOf(o));
        } catch (Throwable ignored) { return null; }
    }

    private static String typeNameFromId(String id) {
        try {
            if (id == null) return null;
            String t = id.toLowerCase(Locale.ROOT);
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
            if (args == null || args.length == 0) return true;
            Object a0 = args[0];
            if (!(a0 instanceof Component c) || !(c.getContents() instanceof TranslatableContents tc)) return true;
            return tc.getKey().contains("ally") || tc.getKey().contains("self");
        } catch (Throwable e) { return true; }
    }
}
