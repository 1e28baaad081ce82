package name.modid.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Colours plain battle lines part by part: the player's name and Pokémon, the opponent's Pokémon,
 * move names (in their type's colour), abilities, effect phrases and weather words.
 * <p>
 * The names come from {@link BattleMessageSubscriber}, which registers them as battle messages arrive.
 * All state is static and thread-safe.
 */
public class BattleMessageColorizer {

    private static final int PLAYER_NAME_COLOR = 0x55FFFF;
    private static final int PLAYER_POKEMON_COLOR = 0x55AAFF;
    private static final int OPPONENT_POKEMON_COLOR = 0xFF5555;
    private static final int ABILITY_COLOR = 0xFFD700;
    private static final int EFFECT_COLOR = 0xC792EA;
    private static final int MEGA_COLOR = 0xFF66CC;

    /** The usual colour of each type. */
    private static final Map<String, Integer> TYPE_COLORS = Map.ofEntries(
            Map.entry("normal", 0xA8A878), Map.entry("fire", 0xF08030), Map.entry("water", 0x6890F0),
            Map.entry("grass", 0x78C850), Map.entry("electric", 0xF8D030), Map.entry("ice", 0x98D8D8),
            Map.entry("fighting", 0xC03028), Map.entry("poison", 0xA040A0), Map.entry("ground", 0xE0C068),
            Map.entry("flying", 0xA890F0), Map.entry("psychic", 0xF85888), Map.entry("bug", 0xA8B820),
            Map.entry("rock", 0xB8A038), Map.entry("ghost", 0x705898), Map.entry("dragon", 0x7038F8),
            Map.entry("dark", 0x705848), Map.entry("steel", 0xB8B8D0), Map.entry("fairy", 0xEE99AC));

    /** A "Go! X!" line: the player sending out X. */
    private static final Pattern SEND_OUT = Pattern.compile("Go!\\s+(.+?)!", Pattern.CASE_INSENSITIVE);

    // Lower-case names and phrases
    private static final Set<String> playerPokemon = ConcurrentHashMap.newKeySet();
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();
    private static final Set<String> abilities = ConcurrentHashMap.newKeySet();
    /** localised move name → type */
    private static final Map<String, String> moveTypes = new ConcurrentHashMap<>();
    /** phrase → effect id */
    private static final Map<String, String> effects = new ConcurrentHashMap<>();
    /** weather word → colour */
    private static final Map<String, Integer> weatherWords = new ConcurrentHashMap<>();

    private static volatile String playerName;
    private static volatile boolean playerSwitchPending;

    /**
     * Sets the local player's name, coloured wherever it appears.
     */
    public static void setPlayerName(String name) {
        playerName = name;
    }

    /**
     * Registers a Pokémon of the opponent.
     */
    public static void registerOpponentPokemon(String pokemonName) {
        if (pokemonName != null && !pokemonName.isBlank()) opponentPokemon.add(lower(pokemonName));
    }

    /**
     * Forgets the opponent's Pokémon (at the end of a battle).
     */
    public static void clearOpponentPokemon() {
        opponentPokemon.clear();
    }

    /**
     * Marks that the player has just sent out a Pokémon: the name in the next "Go! X!" line is the player's.
     */
    public static void registerPlayerSwitchAction() {
        playerSwitchPending = true;
    }

    /**
     * Registers a localised ability name.
     *
     * @param localisedName the name as the battle shows it
     * @param abilityId     the ability id (e.g. {@code moldbreaker})
     */
    public static void registerAbilityMetadata(String localisedName, String abilityId) {
        if (localisedName != null && !localisedName.isBlank()) abilities.add(lower(localisedName));
    }

    /**
     * Registers a weather that started, so that its words are coloured.
     *
     * @param weatherId the Showdown weather id (e.g. {@code raindance}, {@code sunnyday}, {@code sandstorm})
     */
    public static void registerWeatherMetadata(String weatherId) {
        if (weatherId == null) return;
        String id = lower(weatherId);
        if (id.contains("rain") || id.equals("primordialsea")) {
            weatherWords.put("rain", 0x6890F0);
        } else if (id.contains("sun") || id.equals("desolateland")) {
            weatherWords.put("sunlight", 0xFFA500);
            weatherWords.put("sun", 0xFFA500);
        } else if (id.contains("sand")) {
            weatherWords.put("sandstorm", 0xD2B48C);
        } else if (id.contains("hail")) {
            weatherWords.put("hail", 0x98D8D8);
        } else if (id.contains("snow")) {
            weatherWords.put("snow", 0xE0F0FF);
        }
    }

    /**
     * Register the LOCALIZED move name mapped to its type.
     * This allows the colorizer to match translated move names in chat.
     *
     * @param localisedMoveName the move name as the battle shows it
     * @param moveType          the move's type name (e.g. {@code fire})
     */
    public static void registerMoveMetadata(String localisedMoveName, String moveType) {
        if (localisedMoveName == null || localisedMoveName.isBlank() || moveType == null) return;
        moveTypes.put(lower(localisedMoveName), lower(moveType));
    }

    /**
     * Registers a phrase announcing an effect (e.g. "Mega Evolved!").
     *
     * @param phrase   the phrase as the battle shows it
     * @param effectId the effect (e.g. {@code mega_evolved})
     */
    public static void registerEffectMetadata(String phrase, String effectId) {
        if (phrase == null || phrase.isBlank() || effectId == null) return;
        effects.put(lower(phrase), effectId);
    }

    /**
     * The RGB colour of a registered move's type.
     *
     * @param rawMoveName the move id or its localised name; case, spaces and dashes are ignored
     * @return the colour, or null when the move is not registered
     */
    public static Integer getMoveTypeColor(String rawMoveName) {
        if (rawMoveName == null) return null;
        String wanted = compact(rawMoveName);
        for (Map.Entry<String, String> move : moveTypes.entrySet()) {
            if (compact(move.getKey()).equals(wanted)) return TYPE_COLORS.get(move.getValue());
        }
        return null;
    }

    /**
     * Colours a plain battle line part by part.
     *
     * @param line the line's plain text
     * @return the line as coloured parts, or null for a null or blank line
     */
    public static Component colorizeLineByParts(String line) {
        if (line == null || line.isBlank()) return null;

        if (playerSwitchPending) {
            Matcher sendOut = SEND_OUT.matcher(line.trim());
            if (sendOut.matches()) {
                playerPokemon.add(lower(sendOut.group(1).trim()));
                playerSwitchPending = false;
            }
        }

        Map<String, Integer> terms = collectTerms();
        MutableComponent result = Component.literal("");
        int plainStart = 0;
        int i = 0;
        while (i < line.length()) {
            String match = null;
            for (String term : terms.keySet()) {
                if ((match == null || term.length() > match.length()) && matchesAt(line, i, term)) match = term;
            }
            if (match == null) {
                i++;
                continue;
            }
            if (i > plainStart) result.append(line.substring(plainStart, i));
            int end = i + match.length();
            result.append(Component.literal(line.substring(i, end)).withColor(colorOf(match, terms, line, i)));
            i = plainStart = end;
        }
        if (plainStart < line.length()) result.append(line.substring(plainStart));
        return result;
    }

    /** Every registered term (lower case) with its colour; later kinds win over earlier ones. */
    private static Map<String, Integer> collectTerms() {
        Map<String, Integer> terms = new HashMap<>(weatherWords);
        String name = playerName;
        if (name != null && !name.isBlank()) terms.put(lower(name), PLAYER_NAME_COLOR);
        playerPokemon.forEach(p -> terms.put(p, PLAYER_POKEMON_COLOR));
        opponentPokemon.forEach(p -> terms.put(p, OPPONENT_POKEMON_COLOR));
        abilities.forEach(a -> terms.put(a, ABILITY_COLOR));
        moveTypes.forEach((move, type) -> {
            Integer color = TYPE_COLORS.get(type);
            if (color != null) terms.put(move, color);
        });
        effects.forEach((phrase, id) -> terms.put(phrase, "mega_evolved".equals(id) ? MEGA_COLOR : EFFECT_COLOR));
        return terms;
    }

    /** A Pokémon name both sides have is the player's only when the player's name owns it ("Ash's Eevee"). */
    private static int colorOf(String term, Map<String, Integer> terms, String line, int start) {
        int color = terms.get(term);
        if (color == OPPONENT_POKEMON_COLOR && playerPokemon.contains(term)) {
            String name = playerName;
            String owner = name == null ? null : name + "'s ";
            if (owner != null && start >= owner.length()
                    && line.regionMatches(true, start - owner.length(), owner, 0, owner.length())) {
                return PLAYER_POKEMON_COLOR;
            }
        }
        return color;
    }

    /** Whether the term starts at this index, as whole words (case ignored). */
    private static boolean matchesAt(String line, int start, String term) {
        int end = start + term.length();
        if (term.isEmpty() || end > line.length() || !line.regionMatches(true, start, term, 0, term.length())) {
            return false;
        }
        boolean wordStart = Character.isLetterOrDigit(term.charAt(0));
        boolean wordEnd = Character.isLetterOrDigit(term.charAt(term.length() - 1));
        return !(wordStart && start > 0 && Character.isLetterOrDigit(line.charAt(start - 1)))
                && !(wordEnd && end < line.length() && Character.isLetterOrDigit(line.charAt(end)));
    }

    private static String lower(String text) {
        return text.toLowerCase(Locale.ROOT);
    }

    private static String compact(String name) {
        return lower(name).replace(" ", "").replace("-", "");
    }
}
