package name.modid.client;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BattleMessageSubscriber {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");
    
    private static final Map<String, Boolean> leechSeeded = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> aquaRing = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> hasSubstitute = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> confused = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> identified = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>();
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>();
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>();
    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();
    
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();
    
    private static final Map<String, Map<String, int[]>> pokemonMovePP = new ConcurrentHashMap<>();
    
    private static String localPlayerName = null;
    
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();
    
    private static final Map<String, String> heldItems = new ConcurrentHashMap<>();
    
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
        return new ArrayList<>(opponentPokemon);
    }

    public static void clearVolatileStatus(String pokemonName) {
        if (pokemonName == null) return;
        
        String lower = pokemonName.toLowerCase();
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
        
        LOGGER.debug("[BattleMessageSubscriber] Cleared volatile status for {}", pokemonName);
    }

    private static void parseMoveUsed(String text) {
        String lower = text.toLowerCase();
        if (!lower.contains(" used ")) return;
        
        int usedIdx = lower.indexOf(" used ");
        if (usedIdx <= 0) return;
        
        String pokemonName = text.substring(0, usedIdx).trim();
        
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
        if (pokemonName.toLowerCase().startsWith("the opposing ") || pokemonName.toLowerCase().startsWith("the foe's ")) {
            isOpponent = true;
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
        
        if (!isOpponent) {
            decrementMovePPWithFallback(pokemonName, moveName);
        }
    }

    private static void decrementMovePPWithFallback(String pokemonName, String moveName) {
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();
        
        Map<String, int[]> movePP = pokemonMovePP.get(lowerPokemon);
        if (movePP != null && movePP.containsKey(lowerMove)) {
            int[] pp = movePP.get(lowerMove);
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
            if (secondParamClass.getName().contains("class_5455") || secondParamClass.getName().contains("RegistryAccess")) {
                secondParam = mc.level.registryAccess();
            }
            
            if (secondParam == null) {
                return;
            }
            
            Object party = getPartyMethod.invoke(storageInstance, mc.player.getUUID(), secondParam);
            if (party == null) return;
            
            for (Object partyPokemon : (Iterable<?>) party) {
                if (partyPokemon instanceof Pokemon) {
                    Pokemon pkm = (Pokemon) partyPokemon;
                    String speciesName = pkm.getSpecies().getName().toLowerCase();
                    
                    if (speciesName.equals(lowerName)) {
                        ItemStack heldItem = pkm.heldItem();
                        if (heldItem != null && !heldItem.isEmpty()) {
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
        
        return getHeldItem(pokemonName);
    }

}
