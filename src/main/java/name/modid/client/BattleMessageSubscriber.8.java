package name.modid.client;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks battle state parsed from battle messages: weather, terrain, stat stages,
 * per-Pokemon volatile conditions, side conditions and room/field effects.
 */
public class BattleMessageSubscriber {

    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    // Track weather/terrain
    private static String currentWeather = "";
    private static String currentTerrain = "";
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;

    private static int terrainStartTurn = 0;

    // Per-Pokemon stat tracking: pokemonName -> statType -> stages
    private static final Map<String, Map<String, Integer>> statStages =
        new ConcurrentHashMap<>();

    // Stat boosts carried over from a Baton Pass
    private static final Map<String, Map<String, Integer>> pendingBatonPassStats =
        new ConcurrentHashMap<>();

    private static final Map<String, Map<String, Integer>> screens =
        new ConcurrentHashMap<>();

    private static final Map<String, Map<String, Integer>> hazards =
        new ConcurrentHashMap<>();

    private static final Map<String, Boolean> leechSeeded =
        new ConcurrentHashMap<>();

    private static final Map<String, Boolean> ingrained =
        new ConcurrentHashMap<>();

    private static final Map<String, Boolean> aquaRing =
        new ConcurrentHashMap<>();

    private static final Map<String, Boolean> hasSubstitute =
        new ConcurrentHashMap<>();

    private static final Map<String, Boolean> confused =
        new ConcurrentHashMap<>();

    private static final Map<String, Boolean> identified =
        new ConcurrentHashMap<>();

    private static int trickRoomTurns = 0;

    private static final Map<String, Integer> tailwind =
        new ConcurrentHashMap<>();

    private static final Map<String, String> terastallized =
        new ConcurrentHashMap<>();

    private static final Map<String, Boolean> soaked =
        new ConcurrentHashMap<>();

    private static final Map<String, Boolean> burnedUp =
        new ConcurrentHashMap<>();

    private static final Map<String, Boolean> doubleShocked =
        new ConcurrentHashMap<>();

    private static String pendingBurnUpPokemon = null;
    private static String pendingDoubleShockPokemon = null;
    private static final Map<String, String> lastBurnUpDoubleShockSide = new ConcurrentHashMap<>();

    private static String pendingSoakPokemon = null;

    private static String pendingTeraPokemon = null;

    private static final Map<String, Integer> roosted =
        new ConcurrentHashMap<>();

    private static final Map<String, Integer> magnetRise =
        new ConcurrentHashMap<>();
    private static String pendingMagnetRisePokemon = null;

    private static final Map<String, Integer> telekinesis =
        new ConcurrentHashMap<>();
    private static String pendingTelekinesisMessage = null;

    private static String pendingHealBlockPokemon = null;
    private static String pendingEmbargoPokemon = null;

    private static String pendingSafeguardSide = null;
    private static String pendingLuckyChantSide = null;
    private static String pendingMistSide = null;

    private static String pendingSendOutTrainer = null;

    private static String pendingTransformTypePokemon = null;
    private static String pendingTransformTypeName = null;
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>();
    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> reflectTypes = new ConcurrentHashMap<>();
    private static String pendingAddedType = null;

    private static String pendingReflectTypePokemon = null;
    private static String pendingReflectTypeTarget = null;

    private static final Map<String, Boolean> smackDownGrounded =
        new ConcurrentHashMap<>();

    private static int gravityTurns = 0;

    private static int wonderRoomTurns = 0;
    private static int magicRoomTurns = 0;
    private static final Map<String, Integer> embargo =
        new ConcurrentHashMap<>();

    private static final Map<String, Integer> healBlock =
        new ConcurrentHashMap<>();

    private static boolean hasLightClay = false;

    private static final Map<String, List<String>> megaEvolved =
        new ConcurrentHashMap<>();

    private static final Map<String, String> meloettaForm = new ConcurrentHashMap<>();
    private static String pendingMeloettaFormPokemon = null;

    private static final Map<String, Map<String, int[]>> pokemonMovePP =
        new ConcurrentHashMap<>();

    private static boolean hasWeatherRock = false;

    private static int weatherStartTurn = 0;
    private static boolean subscribed = false;
    private static Object lastBattle = null;
    private static int lastTurnNumber = 0;
    private static int currentTurnNumber = 0;
    private static String lastPokemonName = null;
    private static String pendingStatMessage = null;
    private static final StringBuilder messageBuffer = new StringBuilder();
    private static long lastBufferMessageTime = 0L;
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();
    private static final Map<String, String> heldItems = new ConcurrentHashMap<>();
    private static int waterSportTurns;
    private static int mudSportTurns;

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

    // Pending Ingrain: a line said "planted" without "its roots",
    // so the next message may complete it
    private static String pendingIngrainPokemon = null;

    private static void parseIngrain(String text) {
        String lower = text.toLowerCase();

        if (pendingIngrainPokemon != null
            && (lower.contains("its roots") || lower.equals("its roots!"))) {
            String pokemonName = stripOwnerPrefix(pendingIngrainPokemon);
            ingrained.put(pokemonName.toLowerCase(), true);
            LOGGER.debug("[BattleMessageSubscriber] {} is now ingrained! [from continuation]", pokemonName);
            pendingIngrainPokemon = null;
            return;
        }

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
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pendingIngrainPokemon = pokemonName;
                LOGGER.debug("[BattleMessageSubscriber] Pending Ingrain for: {}", pokemonName);
            }
        }
    }

    private static String pendingAquaRingPokemon = null;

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
            if (pokemonName != null && !lower.contains("used")) {
                identified.put(pokemonName, true);
                LOGGER.debug("[BattleMessageSubscriber] {} was identified by move!", pokemonName);
            }
        }
    }

    private static void parseTrickRoom(String text) {
        String lower = text.toLowerCase();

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

        if (lower.contains("items lose their effects") || lower.contains("items lose their effect")
            || lower.contains("held items lose")) {
            magicRoomTurns = 5;
            LOGGER.debug("[BattleMessageSubscriber] Magic Room activated (alt message)! ({} turns)", magicRoomTurns);
        }
    }

    private static void parseEmbargo(String text) {
        String lower = text.toLowerCase();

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
                if (lower.contains("anymore")) {
                    embargo.put(pokemonName.toLowerCase(), 5);
                    LOGGER.debug("[BattleMessageSubscriber] {} is under Embargo! (5 turns)", pokemonName);
                    pendingEmbargoPokemon = null;
                } else {
                    pendingEmbargoPokemon = pokemonName;
                    LOGGER.debug("[BattleMessageSubscriber] Pending Embargo for: {}", pokemonName);
                }
            } else if (lastPokemonName != null) {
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

}
