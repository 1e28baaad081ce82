package name.modid.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BattleMessageSubscriber {
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>();
    private static final Map<String, String> terastallized = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>();
    private static String pendingBurnUpPokemon = null;
    private static String pendingDoubleShockPokemon = null;
    private static String pendingSoakPokemon = null;
    private static String pendingSoakTarget = null;
    private static String pendingTeraPokemon = null;

    private static String pendingHealBlockPokemon = null;
    private static String pendingSafeguardSide = null;
    private static String pendingLuckyChantSide = null;
    private static String pendingMistSide = null;

    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();

    // Meloetta form tracking: Key = pokemonName (lowercase)
    // Values: "pirouette" or "aria"
    private static final Map<String, String> meloettaForm = new ConcurrentHashMap<>();
    private static String pendingMeloettaFormPokemon = null;

    // Last Pokemon name seen; used when a message carries no name of its own.
    private static String lastPokemonName = null;

    private static void parseHealBlock(String text) {
        String lower = text.toLowerCase();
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
                tailwind.put(side, 4);
                LOGGER.debug("[BattleMessageSubscriber] {} Tailwind activated!", side);
            }
        }
    }

    private static void parseTerastallization(String text) {
        String lower = text.toLowerCase();
        LOGGER.debug("[BattleMessageSubscriber] parseTerastallization checking: '{}'", text);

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

        if ((lower.contains("'s ") || lower.contains("'s ")) && lower.trim().endsWith(" has") && !lower.contains("used")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pendingTeraPokemon = pokemonName;
                LOGGER.debug("[BattleMessageSubscriber] Pending Tera (from 'has' line) for: {}", pokemonName);
            }
            return;
        }

        if (pendingTeraPokemon != null && (lower.contains("-type") || lower.contains(" type"))) {
            String teraType = extractTeraType(text);
            if (teraType != null) {
                terastallized.put(pendingTeraPokemon.toLowerCase(), teraType);
                LOGGER.debug("[BattleMessageSubscriber] {} terastallized to {} type! (from type-only line)",
                    pendingTeraPokemon, teraType);
                pendingTeraPokemon = null;
            }
        }

        if (pendingTeraPokemon != null && lower.contains("used")) {
            LOGGER.debug("[BattleMessageSubscriber] Clearing pending Tera for {} (interrupted by move usage)", pendingTeraPokemon);
            pendingTeraPokemon = null;
        }
    }

    private static String extractTeraType(String text) {
        String lower = text.toLowerCase();

        if (!lower.contains("terastalliz") && pendingTeraPokemon == null) {
            return null;
        }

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
        if (lower.equals("type!") && pendingSoakPokemon != null) {
            soaked.put(pendingSoakPokemon.toLowerCase(), true);
            LOGGER.debug("[BattleMessageSubscriber] {} was soaked (now pure Water type)! (3-line)", pendingSoakPokemon);
            pendingSoakPokemon = null;
            return;
        }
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

        if (lower.contains("???") && lower.contains("type!") && pendingBurnUpPokemon != null) {
            burnedUp.put(pendingBurnUpPokemon.toLowerCase(), true);
            LOGGER.debug("[BattleMessageSubscriber] {} used Burn Up and lost Fire type!", pendingBurnUpPokemon);
            pendingBurnUpPokemon = null;
            return;
        }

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

        if (lower.contains("formechange.defaul") || lower.contains("t.temporary.end") ||
            lower.contains("formechange.default.temporary.end")) {
            meloettaForm.entrySet().removeIf(entry -> entry.getValue().equals("pirouette"));
            LOGGER.debug("[BattleMessageSubscriber] Meloetta reverted to Aria form (Normal/Psychic) - temporary form ended");
            pendingMeloettaFormPokemon = null;
            return;
        }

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
}
