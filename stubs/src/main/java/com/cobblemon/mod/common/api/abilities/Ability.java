/* Stand-in for a Pokémon's ability; its display name is the translation key. */
package com.cobblemon.mod.common.api.abilities;

public class Ability {
    private final String name;

    public Ability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Translation key, e.g. {@code cobblemon.ability.static}. */
    public String getDisplayName() {
        return "cobblemon.ability." + name;
    }
}
