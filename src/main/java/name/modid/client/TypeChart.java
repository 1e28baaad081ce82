package name.modid.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The type effectiveness chart (Generation 6 onwards, Fairy included).
 * Only the entries that differ from 1× are stored.
 */
public class TypeChart {

    /** attacking type → (defending type → multiplier) */
    private static final Map<String, Map<String, Float>> CHART = new HashMap<>();

    static {
        row("normal", "rock .5 ghost 0 steel .5");
        row("fire", "fire .5 water .5 grass 2 ice 2 bug 2 rock .5 dragon .5 steel 2");
        row("water", "fire 2 water .5 grass .5 ground 2 rock 2 dragon .5");
        row("electric", "water 2 electric .5 grass .5 ground 0 flying 2 dragon .5");
        row("grass", "fire .5 water 2 grass .5 poison .5 ground 2 flying .5 bug .5 rock 2 dragon .5 steel .5");
        row("ice", "fire .5 water .5 grass 2 ice .5 ground 2 flying 2 dragon 2 steel .5");
        row("fighting", "normal 2 ice 2 poison .5 flying .5 psychic .5 bug .5 rock 2 ghost 0 dark 2 steel 2 fairy .5");
        row("poison", "grass 2 poison .5 ground .5 rock .5 ghost .5 steel 0 fairy 2");
        row("ground", "fire 2 electric 2 grass .5 poison 2 flying 0 bug .5 rock 2 steel 2");
        row("flying", "electric .5 grass 2 fighting 2 bug 2 rock .5 steel .5");
        row("psychic", "fighting 2 poison 2 psychic .5 dark 0 steel .5");
        row("bug", "fire .5 grass 2 fighting .5 poison .5 flying .5 psychic 2 ghost .5 dark 2 steel .5 fairy .5");
        row("rock", "fire 2 ice 2 fighting .5 ground .5 flying 2 bug 2 steel .5");
        row("ghost", "normal 0 psychic 2 ghost 2 dark .5");
        row("dragon", "dragon 2 steel .5 fairy 0");
        row("dark", "fighting .5 psychic 2 ghost 2 dark .5 fairy .5");
        row("steel", "fire .5 water .5 electric .5 ice 2 rock 2 steel .5 fairy 2");
        row("fairy", "fire .5 fighting 2 poison .5 dragon 2 dark 2 steel .5");
    }

    private static void row(String attack, String entries) {
        String[] parts = entries.split(" ");
        Map<String, Float> row = new HashMap<>();
        for (int i = 0; i < parts.length; i += 2) {
            row.put(parts[i], Float.parseFloat(parts[i + 1]));
        }
        CHART.put(attack, row);
    }

    private static float effectiveness(String attack, String defender) {
        if (attack == null || defender == null) return 1.0f;
        Map<String, Float> row = CHART.get(attack.toLowerCase(Locale.ROOT));
        if (row == null) return 1.0f;
        return row.getOrDefault(defender.toLowerCase(Locale.ROOT), 1.0f);
    }

    /**
     * Effectiveness of an attacking type against a defender with one or two types.
     *
     * @param attack the attacking type, lower case (e.g. {@code fire})
     * @param type1  the defender's first type
     * @param type2  the defender's second type, or null
     * @return the product of both multipliers (0, 0.25, 0.5, 1, 2 or 4); unknown names count as 1×
     */
    public static float getEffectivenessAgainstTypes(String attack, String type1, String type2) {
        return effectiveness(attack, type1) * effectiveness(attack, type2);
    }
}
