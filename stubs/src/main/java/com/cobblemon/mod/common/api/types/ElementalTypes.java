/* Stand-in for Cobblemon's registry of the 18 elemental types, in the column order of types.png. */
package com.cobblemon.mod.common.api.types;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ElementalTypes {
    private static final Map<String, ElementalType> TYPES = new LinkedHashMap<>();

    static {
        List<String> names = List.of("normal", "fire", "water", "grass", "electric", "ice", "fighting", "poison",
                "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy");
        for (int i = 0; i < names.size(); i++) {
            TYPES.put(names.get(i), new ElementalType(names.get(i), i));
        }
    }

    private ElementalTypes() {
    }

    /** The type with this name (any case), or null. */
    public static ElementalType get(String name) {
        return name == null ? null : TYPES.get(name.toLowerCase(Locale.ROOT));
    }
}
