/* Stand-in for Cobblemon's species: name, types and base stats. */
package com.cobblemon.mod.common.pokemon;

import java.util.List;
import java.util.Map;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;

public class Species {
    private final String name;
    private final List<ElementalType> types;
    private final Map<Stats, Integer> baseStats;

    public Species(String name, List<ElementalType> types, Map<Stats, Integer> baseStats) {
        this.name = name;
        this.types = types;
        this.baseStats = baseStats;
    }

    /** Species name as Cobblemon shows it, e.g. {@code Pikachu}. */
    public String getName() {
        return name;
    }

    public Iterable<ElementalType> getTypes() {
        return types;
    }

    public Map<Stats, Integer> getBaseStats() {
        return baseStats;
    }
}
